/*
 * Handles the K and P actions of the calibration screen. The on...TextChange setters only store
 * raw field text, and parsing waits until a save. Each save or reset reads the current device's
 * legacy calibration block and returns silently if the device or that block is null. It then
 * builds an updated block with buildKBlock or buildPBlock and passes it to launchWrite with a
 * localized success message. Invalid numbers go to showFailDialog through the shared message state
 * and stop the action before any write.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the text exactly as typed, so a half-entered number such as "1." stays in the field
 * because nothing is parsed here.
 */
internal fun onKInclineTargetTextChange(kInclineTargetText: MutableState<String>, it: String) {
    kInclineTargetText.value = it
}

// Resets K calibration (offset 0, incline 1) from the target position section
internal fun resetKFromTarget(
    deviceState: MutableState<Device?>,
    appLang: AppLanguage,
    isOff: Boolean,
    scope: CoroutineScope,
    message: MutableState<String>,
    manager: DeviceGateway
) {
    val d = deviceState.value ?: return
    // buildKBlock needs the current block as its base, so when there is none the reset ends
    // without showing any message.
    val block0 = d.eclLegacyCalibrBlock() ?: return
    // Offset 0 and incline 1 are the fixed pair passed to buildKBlock instead of user input.
    val updated = buildKBlock(block0, 0.0f, 1.0f)
    launchWrite(isOff, appLang, scope, message, manager, updated,
        I18n.string(appLang, TrKey.CALIB_OK_K_RESET))
}

internal fun onKOffsetTextChange(kOffsetText: MutableState<String>, it: String) {
    kOffsetText.value = it
}

internal fun onKInclineTextChange(kInclineText: MutableState<String>, it: String) {
    kInclineText.value = it
}

// Resets K calibration (offset 0, incline 1) from the manual K section
internal fun resetK(
    deviceState: MutableState<Device?>,
    appLang: AppLanguage,
    isOff: Boolean,
    scope: CoroutineScope,
    message: MutableState<String>,
    manager: DeviceGateway
) {
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: return
    // Uses the same values and success text as resetKFromTarget, so both sections give the same
    // reset result.
    val updated = buildKBlock(block0, 0.0f, 1.0f)
    launchWrite(isOff, appLang, scope, message, manager, updated,
        I18n.string(appLang, TrKey.CALIB_OK_K_RESET))
}

// Validates the entered offset and incline, then writes the K block
internal fun saveK(
    deviceState: MutableState<Device?>,
    appLang: AppLanguage,
    kOffsetText: MutableState<String>,
    message: MutableState<String>,
    kInclineText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
    manager: DeviceGateway
) {
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: return
    // Offset is checked before incline, so when both fields are bad only the offset error is
    // shown.
    val offset = parseFloatText(kOffsetText.value)
    if (offset == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_OFFSET))
        return
    }
    val incline = parseFloatText(kInclineText.value)
    if (incline == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_INCLINE))
        return
    }
    // Reached only when both values parsed, and they go to buildKBlock unchanged with no range
    // check here.
    val updated = buildKBlock(block0, offset, incline)
    launchWrite(isOff, appLang, scope, message, manager, updated,
        I18n.string(appLang, TrKey.CALIB_OK_K_SAVED))
}

internal fun onPMeasTextChange(pMeasText: MutableState<String>, it: String) {
    pMeasText.value = it
}

internal fun onPUnitsTextChange(pUnitsText: MutableState<String>, it: String) {
    pUnitsText.value = it
}

internal fun onPMinTextChange(pMinText: MutableState<String>, it: String) {
    pMinText.value = it
}

internal fun onPMaxTextChange(pMaxText: MutableState<String>, it: String) {
    pMaxText.value = it
}

internal fun onPUMinTextChange(pUMinText: MutableState<String>, it: String) {
    pUMinText.value = it
}

internal fun onPUMaxTextChange(pUMaxText: MutableState<String>, it: String) {
    pUMaxText.value = it
}

// Validates the P range fields in order, then writes the P block
internal fun saveP(
    deviceState: MutableState<Device?>,
    appLang: AppLanguage,
    pMinText: MutableState<String>,
    message: MutableState<String>,
    pMaxText: MutableState<String>,
    pUMinText: MutableState<String>,
    pUMaxText: MutableState<String>,
    pMeasText: MutableState<String>,
    pUnitsText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
    manager: DeviceGateway
) {
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: return
    // The parse order pMin, pMax, uMin, uMax decides which error appears first; for example, with
    // pMax and uMin both blank, only the PMAX message is shown.
    val pMin = parseFloatText(pMinText.value)
    if (pMin == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_PMIN))
        return
    }
    val pMax = parseFloatText(pMaxText.value)
    if (pMax == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_PMAX))
        return
    }
    val uMin = parseFloatText(pUMinText.value)
    if (uMin == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_UMIN))
        return
    }
    val uMax = parseFloatText(pUMaxText.value)
    if (uMax == null) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_UMAX))
        return
    }
    // Measurement and units text go in unparsed, so an empty field is passed as an empty string,
    // and pMin is not compared with pMax here.
    val updated = buildPBlock(block0, pMeasText.value, pUnitsText.value, pMin, pMax, uMin, uMax)
    // Only this call writes, and every failed check above returns before it, so a partly valid
    // form never reaches the write.
    launchWrite(isOff, appLang, scope, message, manager, updated,
        I18n.string(appLang, TrKey.CALIB_OK_P_SAVED))
}
