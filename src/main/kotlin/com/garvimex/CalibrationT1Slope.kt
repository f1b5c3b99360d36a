/*
 * Sets a new T1 slope from one fresh measurement and the target the user entered. It keeps offset1
 * and the T2 pair, and passes the rebuilt block to launchWrite with a success text. The checks
 * match the offset calibration, plus a guard on the divisor of the slope step.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.adjust.DeviceAdjustPT

import kotlinx.coroutines.CoroutineScope

/** Калибровка наклона T1 */
internal suspend fun calibrateT1Slope(
    deviceState: MutableState<Device?>,
    manager: DeviceGateway,
    appLang: AppLanguage,
    message: MutableState<String>,
    t1SlopeTargetText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
) {
    // Returns silently when no device is selected; every later failure shows a localized dialog
    // instead.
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
    val target = parseFloatText(t1SlopeTargetText.value)
    if (target == null) {
        showFailDialog(
            message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T1_SLOPE_TADJ)
        )
        return
    }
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
    // Index 1 is slope1 and index 0 is offset1, defaulting to 1 and 0 when udata is shorter.
    val slope1 = (adj.udata.getOrNull(1) ?: 1f)
    val offset1 = (adj.udata.getOrNull(0) ?: 0f)
    if (slope1 == 0f) {
        showFailDialog(
            message, I18n.string(appLang, TrKey.CALIB_ERR_T1_SLOPE_ZERO)
        )
        return
    }
    val factoryT1 = (decodedT1.toFloat() / slope1) - offset1
    // Adding offset1 back cancels it, so denom equals decoded / slope1; it is zero only when the
    // decoded reading is zero.
    val denom = factoryT1 + offset1
    if (denom == 0f) {
        showFailDialog(
            message, I18n.string(appLang, TrKey.CALIB_ERR_T1_SLOPE_DIV_ZERO)
        )
        return
    }
    // Example: decoded 20 with slope1 2 gives denom 10, and a target of 25 gives a new slope of
    // 2.5.
    val newSlope1 = target / denom
    val curOffset2 = (adj.udata.getOrNull(2) ?: 0f)
    val curSlope2 = (adj.udata.getOrNull(3) ?: 1f)
    // Only slope1 changes; offset1 and the T2 offset and slope are passed on as read.
    val updated = build2PtBlock(block, offset1, newSlope1, curOffset2, curSlope2)
    launchWrite(
        isOff,
        appLang,
        scope,
        message,
        manager,
        updated,
        I18n.string(appLang, TrKey.CALIB_OK_T1_SLOPE)
    )
}
