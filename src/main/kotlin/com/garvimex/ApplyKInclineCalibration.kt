/*
 * Computes a new D5 slope for the K calibration block from one live measurement and hands the
 * rebuilt block to launchWrite. The checks run in a fixed order: device, calibration block, K
 * adjust, parsed target, measurement, then raw channel count. The first check that fails shows its
 * own localized fail dialog and stops, so nothing is written.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.adjust.DeviceAdjustK
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/** Measures once and rewrites the K calibration block with a new D5 slope taken from the entered target; D4 unchanged. */
internal suspend fun applyKInclineCalibration(
    deviceState: MutableState<Device?>,
    manager: DeviceGateway,
    appLang: AppLanguage,
    message: MutableState<String>,
    kInclineTargetText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
) {
    // A missing device returns silently, with no dialog.
    val device = deviceState.value ?: return
    val base = device.eclLegacyCalibrBlock() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_CALIBR_K))
        return
    }
    val adj = device.adjust as? DeviceAdjustK ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_DEVICE_ADJUST_K))
        return
    }
    val tAdj = parseFloatText(kInclineTargetText.value)?.toDouble() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T_ADJ_SLOPE))
        return
    }
    val (_, raw) = manager.instrument.oneMeasureAndReadLastRawU16Channels() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_MEASURE_FAILED))
        return
    }
    // Only channel index 1 is used, so at least two raw values are needed.
    if (raw.size < 2) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_RAW_K))
        return
    }
    val afterTx = adj.legacyColdAfterCalibrateTx(raw[1])
    val d4 = adj.data.getOrNull(4) ?: 0f
    // D5 = tAdj / (afterTx + D4), with D4 kept as is.
    val denom = afterTx + d4.toDouble()
    // Example: target 50, afterTx 20 and D4 5 give denom 25 and D5 2.0; a denominator near zero
    // would yield a huge or infinite slope, so it is refused.
    if (abs(denom) < 1e-9) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_K_DIV_ZERO))
        return
    }
    val newD5 = (tAdj / denom).toFloat()
    val updated = buildKBlock(base, adj.data.getOrNull(4) ?: 0f, newD5)
    launchWrite(isOff, appLang, scope, message, manager, updated, I18n.string(appLang, TrKey.CALIB_OK_K_SLOPE))
}
