/*
 * Sets a new T1 offset so the current T1 reading matches the target the user entered, then passes
 * the rebuilt calibration block to launchWrite. Each failed check shows a localized failure dialog
 * and stops. A missing device is the exception: it returns without a dialog. The udata
 * coefficients are read as offset1, slope1, offset2, slope2.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.adjust.DeviceAdjustPT

import kotlinx.coroutines.CoroutineScope

/** Калибровка смещения T1 */
internal suspend fun calibrateT1Offset(
    deviceState: MutableState<Device?>,
    manager: DeviceGateway,
    appLang: AppLanguage,
    message: MutableState<String>,
    t1OffsetTargetText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
) {
    // No device selected: return without any message.
    val d = deviceState.value ?: return
    val block = d.eclLegacyCalibrBlock()
    if (block == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_CALIBR_2PT))
        return
    }
    val adj = d.adjust as? DeviceAdjustPT
    if (adj == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_DEVICE_ADJUST_PT))
        return
    }
    val target = parseFloatText(t1OffsetTargetText.value)
    if (target == null) {
        showFailDialog(
            message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T1_OFFSET_TADJ)
        )
        return
    }
    // Takes one fresh measurement; its first value is used as the decoded T1.
    val lm = manager.instrument.oneMeasureAndReadLastMeasure()
    if (lm == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_MEASURE_FAILED))
        return
    }
    val decodedT1 =
        lm.values.getOrNull(0) ?: run {
            showFailDialog(
                message, I18n.string(appLang, TrKey.CALIB_ERR_NO_T1_IN_MEASURE)
            )
            return
        }
    // Missing coefficients fall back to slope 1 and offset 0; a zero slope is rejected because the
    // next step divides by it.
    val slope1 = (adj.udata.getOrNull(1) ?: 1f)
    val offset1 = (adj.udata.getOrNull(0) ?: 0f)
    if (slope1 == 0f) {
        showFailDialog(
            message, I18n.string(appLang, TrKey.CALIB_ERR_T1_SLOPE_ZERO)
        )
        return
    }
    // Removes the current T1 correction. Example: decoded 25, slope 1 and offset 0.5 give a
    // factory value of 24.5, and a target of 26 then gives a new offset of 1.5.
    val factoryT1 = (decodedT1.toFloat() / slope1) - offset1
    val newOffset1 = target - factoryT1
    val curOffset2 = (adj.udata.getOrNull(2) ?: 0f)
    val curSlope2 = (adj.udata.getOrNull(3) ?: 1f)
    // Only the T1 offset changes; slope1 and the T2 pair are written back as read.
    val updated = build2PtBlock(block, newOffset1, slope1, curOffset2, curSlope2)
    launchWrite(
        isOff,
        appLang,
        scope,
        message,
        manager,
        updated,
        I18n.string(appLang, TrKey.CALIB_OK_T1_OFFSET)
    )
}
