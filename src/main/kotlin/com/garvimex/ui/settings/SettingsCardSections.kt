/*
 * Supplies the bodies of the settings cards, each a section title over an InnerContainer that
 * hands off to a content composable, plus the two device handlers the confirm dialogs call. Both
 * handlers hide their dialog first. If manager.device is null, they stop with a not-connected
 * message; otherwise they start the device action and write a started message to deviceOpsStatus.
 * The error reset also passes a callback that later overwrites that status with a localized
 * success or failure text. The get and set helpers each wrap one MutableState read or write.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import com.garvimex.t
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.SectionTitle
import java.time.Instant

// Date, time, data management, diagnostics and about sections of the settings screen (each is the
// content of an AppCard), their state accessors, and the handlers for erase and legacy error reset.
@Composable
internal fun ColumnScope.DateFormatSection(isDark: Boolean, dateUseSystem: MutableState<Boolean>, dateTimePattern: MutableState<String>, datePattern: MutableState<String>, appLang: AppLanguage, dateFormatStatus: MutableState<String>) {
    SectionTitle(t(TrKey.SETTINGS_DATE_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        // The pattern, switch and status states and the language are forwarded unchanged.
        settingsContent(isDark, dateUseSystem, dateTimePattern, datePattern, appLang, dateFormatStatus)
    }
}

@Composable
internal fun ColumnScope.timeSection(isDark: Boolean, deviceTimeLabel: String, manager: DeviceGateway) {
    SectionTitle(t(TrKey.SETTINGS_TIME_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        // The device time label is shown as given; the manager is handed on to SettingsTimeRow.
        SettingsTimeRow(isDark, deviceTimeLabel, manager)
    }
}

@Composable
internal fun ColumnScope.dataSection(isDark: Boolean, showEraseConfirm: MutableState<Boolean>, showErrorResetConfirm: MutableState<Boolean>, deviceOpsStatus: MutableState<String>) {
    SectionTitle(t(TrKey.SETTINGS_DATA_MGMT), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        // DangerZoneSection only sets the two flags to true; the handlers below are what clear
        // them.
        DangerZoneSection(isDark, showEraseConfirm, showErrorResetConfirm, deviceOpsStatus)
    }
}

@Composable
internal fun ColumnScope.diagSection(isDark: Boolean, showLogExportDialog: MutableState<Boolean>) {
    SectionTitle(t(TrKey.SETTINGS_DIAG_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        // DiagnosticsContent gets this scope and the export-dialog flag; nothing in this section
        // reads or clears the flag.
        DiagnosticsContent(isDark, showLogExportDialog, this)
    }
}

@Composable
internal fun ColumnScope.aboutSection(isDark: Boolean) {
    SectionTitle(t(TrKey.SETTINGS_ABOUT), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        AboutContent(isDark, this)
    }
}

/**
 * Worked outcomes: with no device, the dialog closes and the status shows the not-connected text;
 * with a device, it closes, clearDeviceSessions is called and the status shows the started text.
 */
internal fun onEraseConfirm(manager: DeviceGateway, appLang: AppLanguage, showEraseConfirm: MutableState<Boolean>, deviceOpsStatus: MutableState<String>) {
    // The dialog closes before the connection check, so it also closes when no device is
    // connected.
    setShowEraseConfirm(showEraseConfirm, false)
    if (manager.device == null) {
        setDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED))
        return
    }
    // This handler sets no completion status, so the message below is the last one it writes.
    manager.instrument.clearDeviceSessions()
    setDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_STARTED))
}

/**
 * Builds the outcome text of the legacy error reset and writes it to the shared device status.
 */
private fun onLegacyMrYesResult(appLang: AppLanguage, deviceOpsStatus: MutableState<String>, ok: Boolean, failureDetail: String?) {
    // The text is localized with the appLang given when the reset started, even if the language
    // has changed by the time the callback runs.
    val msg = if (ok) {
        I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_OK)
    } else {
        buildString {
            append(I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_ERR))
            // A null or blank detail leaves only the localized error line. A detail of "timeout"
            // gives the error line, a newline, then "timeout".
            if (!failureDetail.isNullOrBlank()) {
                append("\n")
                append(failureDetail)
            }
        }
    }
    // Success and failure both end in this single write, which replaces the started message if it
    // has already been set.
    setDeviceOpsStatus(deviceOpsStatus, msg)
}

/**
 * Follows the same sequence as onEraseConfirm: the dialog hides first, no device ends with the
 * shared not-connected text, and otherwise the device call starts before the started message is
 * written.
 */
internal fun onErrorResetConfirm(manager: DeviceGateway, appLang: AppLanguage, showErrorResetConfirm: MutableState<Boolean>, deviceOpsStatus: MutableState<String>) {
    setShowErrorResetConfirm(showErrorResetConfirm, false)
    if (manager.device == null) {
        // This reuses the erase handler's not-connected message rather than one of its own.
        setDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED))
        return
    }
    // The callback can replace the status below with the outcome; that outcome stays visible only
    // if the callback runs after this line.
    manager.legacy.legacyMainFormSaveMrYes { ok, why -> onLegacyMrYesResult(appLang, deviceOpsStatus, ok, why) }
    // This marks the reset as begun, not finished; the callback above reports the outcome.
    setDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_STARTED))
}

/**
 * These accessors only read or write the held value. A write goes through Compose state, so
 * composables that read it are recomposed.
 */
private fun getDateUseSystem(dateUseSystem: MutableState<Boolean>): Boolean = dateUseSystem.value

private fun setDateUseSystem(dateUseSystem: MutableState<Boolean>, v: Boolean) { dateUseSystem.value = v }

private fun getDateTimePattern(dateTimePattern: MutableState<String>): String = dateTimePattern.value

private fun setDateTimePattern(dateTimePattern: MutableState<String>, v: String) { dateTimePattern.value = v }

private fun getDatePattern(datePattern: MutableState<String>): String = datePattern.value

private fun setDatePattern(datePattern: MutableState<String>, v: String) { datePattern.value = v }

private fun getDateFormatStatus(dateFormatStatus: MutableState<String>): String = dateFormatStatus.value

private fun setDateFormatStatus(dateFormatStatus: MutableState<String>, v: String) { dateFormatStatus.value = v }

private fun getShowLogExportDialog(showLogExportDialog: MutableState<Boolean>): Boolean = showLogExportDialog.value

private fun setShowLogExportDialog(showLogExportDialog: MutableState<Boolean>, v: Boolean) { showLogExportDialog.value = v }

private fun getDeviceOpsStatus(deviceOpsStatus: MutableState<String>): String = deviceOpsStatus.value

/**
 * Every status write in this file goes through this setter, so the latest call wins: a
 * not-connected, started or result message replaces whatever was shown.
 */
private fun setDeviceOpsStatus(deviceOpsStatus: MutableState<String>, v: String) { deviceOpsStatus.value = v }

private fun getShowEraseConfirm(showEraseConfirm: MutableState<Boolean>): Boolean = showEraseConfirm.value

private fun setShowEraseConfirm(showEraseConfirm: MutableState<Boolean>, v: Boolean) { showEraseConfirm.value = v }

private fun getShowErrorResetConfirm(showErrorResetConfirm: MutableState<Boolean>): Boolean = showErrorResetConfirm.value

private fun setShowErrorResetConfirm(showErrorResetConfirm: MutableState<Boolean>, v: Boolean) { showErrorResetConfirm.value = v }

/**
 * The value can be null, and callers must handle that case.
 */
private fun getDeviceTime(deviceTime: State<Instant?>): Instant? = deviceTime.value
