/*
 * Computes a new D4 offset for the K calibration block from one live measurement, keeps D5, and
 * passes the rebuilt block to launchWrite. The same guard chain as the slope path runs first, and
 * each failure shows a localized fail dialog and returns before any write. A missing device
 * returns silently.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.adjust.DeviceAdjustK
import kotlinx.coroutines.CoroutineScope

/** Measures once and rewrites the K calibration block with a new D4 offset taken from the entered target. */
internal suspend fun applyKOffsetCalibration(
    deviceState: MutableState<Device?>,
    manager: DeviceGateway,
    appLang: AppLanguage,
    message: MutableState<String>,
    kOffsetTargetText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
) {
    val device = deviceState.value ?: return
    val base = device.eclLegacyCalibrBlock() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_CALIBR_K))
        return
    }
    val adj = device.adjust as? DeviceAdjustK ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_DEVICE_ADJUST_K))
        return
    }
    val tAdj = parseFloatText(kOffsetTargetText.value)?.toDouble() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T_ADJ_OFFSET))
        return
    }
    val (_, raw) = manager.instrument.oneMeasureAndReadLastRawU16Channels() ?: run {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_MEASURE_FAILED))
        return
    }
    // raw[1] is the only channel read, so fewer than two values cannot be calibrated.
    if (raw.size < 2) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_NO_RAW_K))
        return
    }
    val afterTx = adj.legacyColdAfterCalibrateTx(raw[1])
    val k1 = adj.data.getOrNull(5) ?: 1f
    // New D4 = target minus the cold reading after Tx; D5 is kept (1 if missing).
    val newD4 = (tAdj - afterTx).toFloat()
    val updated = buildKBlock(base, newD4, k1)
    launchWrite(isOff, appLang, scope, message, manager, updated, I18n.string(appLang, TrKey.CALIB_OK_K_OFFSET))
}
