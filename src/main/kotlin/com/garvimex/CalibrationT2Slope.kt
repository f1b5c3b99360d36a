/*
 * Recalibrates the T2 slope with offset2 held fixed. It follows the same validation and measuring
 * steps as the offset calibration, recovers the uncorrected T2, and solves slope2 so that
 * slope2*(raw+offset2) equals the target. The rebuilt block goes to launchWrite. A null device
 * returns silently, while other failures show a fail dialog.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.adjust.DeviceAdjustPT
import kotlinx.coroutines.CoroutineScope

/**
 * Калибровка T2: наклон (slope2).
 *
 * Идея: поправляем только slope2 так, чтобы скорректированный T2=slope2*(T2_фабр + offset2)
 * совпал с Tадj при фиксированном offset2.
 */
internal suspend fun calibrateT2Slope(
    deviceState: MutableState<Device?>,
    manager: DeviceGateway,
    appLang: AppLanguage,
    message: MutableState<String>,
    t2SlopeTargetText: MutableState<String>,
    isOff: Boolean,
    scope: kotlinx.coroutines.CoroutineScope
) {
    val device = deviceState.value ?: return
    val old = device.eclLegacyCalibrBlock() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_CALIBR_2PT))
        return
    }
    val adj = device.adjust as? DeviceAdjustPT
        ?: run {
            showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_DEVICE_ADJUST_PT))
            return
        }
    val tAdj = parseFloatText(t2SlopeTargetText.value) ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T2_SLOPE_TADJ))
        return
    }

    val lm = manager.instrument.oneMeasureAndReadLastMeasure() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_MEASURE_FAILED))
        return
    }
    val t2Comp = lm.values.getOrNull(1) ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_T2_IN_MEASURE))
        return
    }
    val slope2 = (adj.udata.getOrNull(3) ?: 1f)
    val offset2 = (adj.udata.getOrNull(2) ?: 0f)
    if (slope2 == 0f) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_T2_SLOPE_ZERO))
        return
    }
    val t2Factory = (t2Comp.toFloat() / slope2) - offset2
    // Up to float rounding this equals t2Comp / slope2, so a zero reading makes it zero.
    val denom = t2Factory + offset2
    if (denom == 0f) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_T2_SLOPE_DIV_ZERO))
        return
    }
    // For example, t2Comp 30, slope2 1.5 and offset2 2 give raw 18 and denom 20; a target of 25
    // then yields 1.25, and 1.25 × 20 = 25.
    val newSlope2 = tAdj / denom

    // Only slope2 changes; offset2 and udata[0], udata[1] are kept.
    val new = build2PtBlock(
        old,
        adj.udata.getOrNull(0) ?: 0f,
        adj.udata.getOrNull(1) ?: 1f,
        offset2,
        newSlope2
    )
    launchWrite(isOff, appLang, scope, message, manager, new, I18n.string(appLang, TrKey.CALIB_OK_T2_SLOPE))
}
