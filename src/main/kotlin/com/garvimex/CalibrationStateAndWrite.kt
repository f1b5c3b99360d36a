/*
 * Holds calibration editor values in Compose MutableState cells that callers own and pass in, with
 * small helpers that read or replace each cell's value, and runs the write of an updated
 * calibration payload through a device gateway. launchWrite first checks that the device is off.
 * It then starts a coroutine that runs the write-and-verify step and, only on success, a follow-up
 * step, both on the Default dispatcher. Last, it posts a status text into a shared message cell.
 * Failure and success texts go into that same cell, so the latest outcome replaces any earlier
 * one.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Replaces the two-point mode with the given AdjMode; the cell is supplied by the caller, so the
 * helper keeps no state of its own.
 */
private fun setMode2Pt(
    mode2Pt: MutableState<AdjMode>,
    mode: AdjMode,
) {
    mode2Pt.value = mode
}

/**
 * Text getters like this return the cell's current string unchanged; nothing is parsed or
 * validated here, so callers get whatever was entered, including empty text.
 */
private fun getT1OffsetText(
    t1OffsetText: MutableState<String>,
): String {
    return t1OffsetText.value
}

/**
 * Assigning a MutableState value makes Compose readers of that cell recompose; this holds for
 * every setter below.
 */
private fun setT1OffsetText(
    t1OffsetText: MutableState<String>,
    value: String,
) {
    t1OffsetText.value = value
}

private fun getT1SlopeText(
    t1SlopeText: MutableState<String>,
): String {
    return t1SlopeText.value
}

private fun setT1SlopeText(
    t1SlopeText: MutableState<String>,
    value: String,
) {
    t1SlopeText.value = value
}

private fun getT2OffsetText(
    t2OffsetText: MutableState<String>,
): String {
    return t2OffsetText.value
}

private fun setT2OffsetText(
    t2OffsetText: MutableState<String>,
    value: String,
) {
    t2OffsetText.value = value
}

private fun getT2SlopeText(
    t2SlopeText: MutableState<String>,
): String {
    return t2SlopeText.value
}

private fun setT2SlopeText(
    t2SlopeText: MutableState<String>,
    value: String,
) {
    t2SlopeText.value = value
}

private fun getT1OffsetTargetText(
    t1OffsetTargetText: MutableState<String>,
): String {
    return t1OffsetTargetText.value
}

private fun setT1OffsetTargetText(
    t1OffsetTargetText: MutableState<String>,
    value: String,
) {
    t1OffsetTargetText.value = value
}

private fun getT1SlopeTargetText(
    t1SlopeTargetText: MutableState<String>,
): String {
    return t1SlopeTargetText.value
}

private fun setT1SlopeTargetText(
    t1SlopeTargetText: MutableState<String>,
    value: String,
) {
    t1SlopeTargetText.value = value
}

private fun getT2OffsetTargetText(
    t2OffsetTargetText: MutableState<String>,
): String {
    return t2OffsetTargetText.value
}

private fun setT2OffsetTargetText(
    t2OffsetTargetText: MutableState<String>,
    value: String,
) {
    t2OffsetTargetText.value = value
}

private fun getT2SlopeTargetText(
    t2SlopeTargetText: MutableState<String>,
): String {
    return t2SlopeTargetText.value
}

private fun setT2SlopeTargetText(
    t2SlopeTargetText: MutableState<String>,
    value: String,
) {
    t2SlopeTargetText.value = value
}

/**
 * modeK is a separate AdjMode cell from mode2Pt, so changing one mode leaves the other as it was.
 */
private fun getModeK(
    modeK: MutableState<AdjMode>,
): AdjMode {
    return modeK.value
}

private fun setModeK(
    modeK: MutableState<AdjMode>,
    mode: AdjMode,
) {
    modeK.value = mode
}

private fun getKOffsetText(
    kOffsetText: MutableState<String>,
): String {
    return kOffsetText.value
}

private fun setKOffsetText(
    kOffsetText: MutableState<String>,
    value: String,
) {
    kOffsetText.value = value
}

private fun getKInclineText(
    kInclineText: MutableState<String>,
): String {
    return kInclineText.value
}

private fun setKInclineText(
    kInclineText: MutableState<String>,
    value: String,
) {
    kInclineText.value = value
}

private fun getKOffsetTargetText(
    kOffsetTargetText: MutableState<String>,
): String {
    return kOffsetTargetText.value
}

private fun setKOffsetTargetText(
    kOffsetTargetText: MutableState<String>,
    value: String,
) {
    kOffsetTargetText.value = value
}

private fun getKInclineTargetText(
    kInclineTargetText: MutableState<String>,
): String {
    return kInclineTargetText.value
}

private fun setKInclineTargetText(
    kInclineTargetText: MutableState<String>,
    value: String,
) {
    kInclineTargetText.value = value
}

/**
 * The CRC is kept as hex text supplied by the caller; it is not computed here from the K fields.
 */
private fun getKCrcHex(
    kCrcHex: MutableState<String>,
): String {
    return kCrcHex.value
}

private fun setKCrcHex(
    kCrcHex: MutableState<String>,
    value: String,
) {
    kCrcHex.value = value
}

private fun getPMeasText(
    pMeasText: MutableState<String>,
): String {
    return pMeasText.value
}

private fun setPMeasText(
    pMeasText: MutableState<String>,
    value: String,
) {
    pMeasText.value = value
}

private fun getPUnitsText(
    pUnitsText: MutableState<String>,
): String {
    return pUnitsText.value
}

private fun setPUnitsText(
    pUnitsText: MutableState<String>,
    value: String,
) {
    pUnitsText.value = value
}

private fun getPMinText(
    pMinText: MutableState<String>,
): String {
    return pMinText.value
}

private fun setPMinText(
    pMinText: MutableState<String>,
    value: String,
) {
    pMinText.value = value
}

private fun getPMaxText(
    pMaxText: MutableState<String>,
): String {
    return pMaxText.value
}

private fun setPMaxText(
    pMaxText: MutableState<String>,
    value: String,
) {
    pMaxText.value = value
}

private fun getPUMinText(
    pUMinText: MutableState<String>,
): String {
    return pUMinText.value
}

private fun setPUMinText(
    pUMinText: MutableState<String>,
    value: String,
) {
    pUMinText.value = value
}

private fun getPUMaxText(
    pUMaxText: MutableState<String>,
): String {
    return pUMaxText.value
}

private fun setPUMaxText(
    pUMaxText: MutableState<String>,
    value: String,
) {
    pUMaxText.value = value
}

/**
 * All status output in this file goes through this single assignment, so a later message
 * overwrites an earlier one.
 */
private fun setMessage(
    message: MutableState<String>,
    text: String,
) {
    message.value = text
}

/**
 * Only sets the message text; whatever displays a dialog reads that cell.
 */
private fun showOkDialog(
    message: MutableState<String>,
    text: String,
) {
    setMessage(message, text)
}

/**
 * Internal, so other code in the module can post failure text into the same message cell.
 */
internal fun showFailDialog(
    message: MutableState<String>,
    text: String,
) {
    setMessage(message, text)
}

// Writes the payload off the main thread; only allowed while the device is off.
internal fun launchWrite(
    isOff: Boolean,
    appLang: AppLanguage,
    scope: CoroutineScope,
    message: MutableState<String>,
    manager: DeviceGateway,
    updatedPayload: ByteArray,
    okMsg: String,
) {
    // The check runs before any coroutine is launched, so when the device is not off nothing is
    // written and the localized refusal text for appLang is posted at once.
    if (!isOff) {
        showFailDialog(message, I18n.string(appLang, TrKey.CALIB_DEVICE_MUST_BE_OFF))
        return
    }
    scope.launch {
        val ok =
            withContext(Dispatchers.Default) {
                writeAndVerify(manager, updatedPayload)
            }
        // On a false result afterWrite is skipped and okMsg is never posted.
        if (!ok) {
            showFailDialog(message, I18n.string(appLang, TrKey.CALIB_WRITE_FAILED))
            return@launch
        }
        // Runs only after a verified write, and the success text waits for it to return; if it
        // throws, the coroutine ends before okMsg is set.
        withContext(Dispatchers.Default) {
            afterWrite(manager)
        }
        // okMsg is posted as given, not looked up through I18n, so the caller must pass text
        // already in the wanted language.
        showOkDialog(message, okMsg)
    }
}
