/*
 * Recalibrates the T2 offset from one live reading. It reads the current two-point block and the
 * device's PT adjustment, measures once, and recovers the uncorrected T2 by undoing slope2 and
 * offset2. It then rebuilds the block with a new offset2 and passes it to launchWrite. A null
 * device returns silently, while every other missing input or a zero slope shows a fail dialog and
 * stops.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.adjust.DeviceAdjustPT
import kotlinx.coroutines.CoroutineScope

/**
 * Калибровка T2: смещение (offset2).
 *
 * Идея: поправляем только offset2 так, чтобы T2_фабр + offset2
 * совпал с целевой температурой Tадj (измеренный T2 = slope2*(T2_фабр + offset2)).
 */
internal suspend fun calibrateT2Offset(
    deviceState: MutableState<Device?>,
    manager: DeviceGateway,
    appLang: AppLanguage,
    message: MutableState<String>,
    t2OffsetTargetText: MutableState<String>,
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
    val tAdj = parseFloatText(t2OffsetTargetText.value) ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T2_OFFSET_TADJ))
        return
    }

    val lm = manager.instrument.oneMeasureAndReadLastMeasure() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_MEASURE_FAILED))
        return
    }
    // Index 1 of the measured values is taken as T2.
    val t2Comp = lm.values.getOrNull(1) ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_T2_IN_MEASURE))
        return
    }
    // Missing udata entries fall back to an identity correction: slope 1, offset 0.
    val slope2 = (adj.udata.getOrNull(3) ?: 1f)
    val offset2 = (adj.udata.getOrNull(2) ?: 0f)
    if (slope2 == 0f) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_T2_SLOPE_ZERO))
        return
    }
    // Inverts measured = slope2*(raw+offset2); for example 30 / 1.5 − 2 = 18.
    val t2Factory = (t2Comp.toFloat() / slope2) - offset2
    // Makes raw + newOffset2 equal tAdj, before the slope is applied; a target of 25 gives 25 − 18
    // = 7.
    val newOffset2 = tAdj - t2Factory

    // Only offset2 changes; udata[0], udata[1] and the current slope2 are carried over.
    val new = build2PtBlock(
        old,
        adj.udata.getOrNull(0) ?: 0f,
        adj.udata.getOrNull(1) ?: 1f,
        newOffset2,
        slope2
    )
    launchWrite(isOff, appLang, scope, message, manager, new, I18n.string(appLang, TrKey.CALIB_OK_T2_OFFSET))
}
