/*
 * Shows a card that edits the connected logger's recording config: the name, period, record and
 * start type, blinking, daily cycle, start delay and start/stop times. The fields start from the
 * device's config and reset when another device is passed in. Pressing write reads the device
 * clock again, checks the edits with configEditError, offers a clock sync when the skew exceeds a
 * minute, and asks to confirm a changed period. Then writeDeviceConfig applies the edits on the IO
 * dispatcher, clearing sessions first when the period changed. Dialogs open when their nullable or
 * boolean state is set: picker, templateName, clockSkew and confirmInterval.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.localizedTitle
import com.garvimex.reports.LocalDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.LabeledField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SettingsToggleChip
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_close
import org.jetbrains.compose.resources.painterResource

/** Recording intervals offered as chips, in seconds; any other goes in the custom field. */
private val PERIOD_PRESETS = listOf(10, 30, 60, 300, 900, 1800, 3600)

/** Largest period the config holds: 16 bits in the period field plus bit 16 carried in fdef. */
private const val PERIOD_MAX = 0x1FFFF

/** The device clock may differ from the PC by this much before the write asks to sync it. */
private const val CLOCK_SKEW_ASK_SECONDS = 60L

/**
 * All edits stay in local state until write runs. saveStatus is the one feedback line for check
 * errors, template actions, time sync and write results.
 */
@Composable
fun DeviceConfigCard(device: Device, isDark: Boolean) {
    val manager = LocalAppDependencies.current.manager
    val appLang = LocalAppLanguage.current
    // The view model is remembered per manager, and the next line disposes it when the manager
    // changes or the card leaves composition. Here only its isLoading flow is read, to disable the
    // write button.
    val vm = remember(manager) { DeviceConfigViewModel(manager) }
    DisposableEffect(vm) { onDispose { vm.dispose() } }
    val isLoading by vm.isLoading.collectAsState()
    val scope = rememberCoroutineScope()
    // Templates are applied to this config object and saved from it, so a template applied earlier
    // also shapes a template saved later.
    val cfg = device.config
    // The edits start from the config read from the logger and start over when another device is read.
    val name = remember(device) { mutableStateOf(cfg.name) }
    // The period as read from the logger. afterClockCheck compares against it to find a changed
    // interval, and it is the fallback when the period text does not parse.
    val readPeriod = remember(device) { cfg.period }
    // Raw text of the period field; the value actually used is derived into period below.
    val periodText = remember(device) { mutableStateOf(cfg.period.toString()) }
    val recordType = remember(device) { mutableStateOf(cfg.recordType) }
    val startType = remember(device) { mutableStateOf(cfg.startType) }
    val blinking = remember(device) { mutableStateOf(cfg.isBlinking) }
    val scheduled = remember(device) { mutableStateOf(cfg.isScheduled) }
    // Kept as text; write converts it with toInt only after configEditError has rejected delay
    // text that does not parse, under the same feature check.
    val delayText = remember(device) { mutableStateOf(cfg.startDelayMinutes.toString()) }
    // Date and time are separate text fields formatted from the config instants; write joins them
    // back with parseDateTimeForDeviceFields.
    val startDate = remember(device) { mutableStateOf(fmtInputDate(cfg.timeCycleStart)) }
    val startTime = remember(device) { mutableStateOf(fmtInputTime(cfg.timeCycleStart)) }
    val stopDate = remember(device) { mutableStateOf(fmtInputDate(cfg.timeRecStop)) }
    val stopTime = remember(device) { mutableStateOf(fmtInputTime(cfg.timeRecStop)) }
    // Kept over the device re-read that follows a write with the session clear.
    val saveStatus = remember { mutableStateOf<String?>(null) }
    // Success text of the next write: says where the values came from (template, previous device).
    val okKey = remember { mutableStateOf(TrKey.COMMON_SAVED_OK) }
    // Reloaded each time the menu opens and after a delete, so the list follows the template files
    // on disk.
    val templates = remember { mutableStateOf(LoggerTemplate.listTemplates()) }
    val templateMenu = remember { mutableStateOf(false) }
    val templateName = remember { mutableStateOf<String?>(null) }
    // The template applied to this device's config, applied again to the config read after a session clear.
    val appliedTemplate = remember(device) { mutableStateOf<LoggerTemplate?>(null) }
    // Non-null opens the clock-skew dialog; the value is the formatted skew shown in its text.
    val clockSkew = remember { mutableStateOf<String?>(null) }
    // True opens the interval-change confirmation, which writes with a session clear.
    val confirmInterval = remember { mutableStateOf(false) }
    // The date or time field a picker is open for (true: date).
    val picker = remember { mutableStateOf<Pair<MutableState<String>, Boolean>?>(null) }
    // Unparsable text falls back to the read period, and other values are clamped. For example, ""
    // gives readPeriod, "0" gives 1, and "200000" gives 131071.
    val period = periodText.value.toIntOrNull()?.coerceIn(1, PERIOD_MAX) ?: readPeriod
    // Start and stop rows are shown, checked and written only when the start is by time or the
    // daily cycle is on.
    val showTimes = startType.value == DeviceConfig.StartType.TIME || scheduled.value

    // Shared by the template and previous-device actions. The name is clamped to the device limit,
    // while scheduling, delay and times are left unchanged.
    fun useValues(n: String, p: Int, r: DeviceConfig.RecordType, s: DeviceConfig.StartType, b: Boolean) {
        name.value = DeviceConfig.clampToDeviceNameLimit(n)
        periodText.value = p.toString()
        recordType.value = r
        startType.value = s
        blinking.value = b
    }

    // Start and stop are parsed when the coroutine starts. The edit lambda runs later inside
    // writeDeviceConfig, after any session clear, on the config current then.
    fun write(clearSessions: Boolean) = scope.launch {
        val start = parseDateTimeForDeviceFields(startDate.value, startTime.value)
        val stop = parseDateTimeForDeviceFields(stopDate.value, stopTime.value)
        val err = writeDeviceConfig(manager, appLang, clearSessions) { c ->
            appliedTemplate.value?.applyTo(c)
            // The template goes first so that the card's own fields, written after it, override
            // the template wherever both set a value.
            c.name = name.value
            c.period = period
            c.recordType = recordType.value
            c.startType = startType.value
            c.isBlinking = blinking.value
            c.isScheduled = scheduled.value
            if (device.hasStartDelayFeature()) c.startDelayMinutes = delayText.value.toInt()
            if (showTimes) {
                // Stop is optional: when it does not parse (configEditError allows this only for
                // an empty stop), the config keeps its previous stop time.
                c.timeCycleStart = start!!
                stop?.let { c.timeRecStop = it }
            }
        }
        // After a success, okKey is reset, so the template or previous-device wording appears only
        // for the first write after that action.
        saveStatus.value = err ?: I18n.string(appLang, okKey.value).also { okKey.value = TrKey.COMMON_SAVED_OK }
    }

    // Second step after the clock is handled. A changed period routes through the confirmation
    // dialog; otherwise the write runs without clearing sessions.
    fun afterClockCheck() {
        if (period != readPeriod) confirmInterval.value = true else write(false)
    }

    // Order: read a fresh device time, run the checks, then the skew check, then afterClockCheck.
    fun onWriteClick() = scope.launch {
        // The device time held is the one last read; the start check and the skew need the current one.
        val held = manager.deviceTime.value
        // Forces a read, then waits up to 3 s for deviceTime to emit a value other than the held
        // one. On timeout the held value, possibly null, is used.
        manager.instrument.getDeviceTime(force = true)
        val deviceNow = withTimeoutOrNull(3_000) { manager.deviceTime.first { it != held } } ?: held
        // A failed check stops the write here and leaves the error as the status.
        saveStatus.value = configEditError(appLang, device, name.value, delayText.value, showTimes, startType.value, startDate.value, startTime.value, stopDate.value, stopTime.value, deviceNow)
        if (saveStatus.value != null) return@launch
        // Absolute difference in seconds. For example, a device 90 s off gives 90, which is more
        // than 60, so the dialog shows 90 s. An unknown device time counts as 0 and skips the
        // dialog.
        val skew = deviceNow?.let { Duration.between(it, Instant.now()).abs().seconds } ?: 0L
        if (skew > CLOCK_SKEW_ASK_SECONDS) clockSkew.value = devicePeriodStr(skew.toInt(), appLang) else afterClockCheck()
    }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.CONFIG_SECTION_TITLE), isDark)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box {
                    // The Box anchors the dropdown to this button.
                    SecondaryButton("${t(TrKey.CONFIG_TEMPLATE_DROPDOWN)} ▾", onClick = {
                        templates.value = LoggerTemplate.listTemplates()
                        templateMenu.value = true
                    }, isDark = isDark)
                    DropdownMenu(expanded = templateMenu.value, onDismissRequest = { templateMenu.value = false }) {
                        // With no templates, a single disabled item is shown instead of an empty
                        // menu.
                        if (templates.value.isEmpty()) DropdownMenuItem(text = { Text(t(TrKey.CONFIG_NO_TEMPLATES)) }, onClick = {}, enabled = false)
                        // A template that fails to load only closes the menu. Applying one sets
                        // the name (kept when the template's is blank), period and blinking.
                        // Record and start type are taken from cfg after applyTo. The status says
                        // whether the name had to be shortened.
                        templates.value.forEach { (tplName, file) ->
                            DropdownMenuItem(
                                text = { Text(tplName) },
                                onClick = {
                                    templateMenu.value = false
                                    val tpl = LoggerTemplate.load(file) ?: return@DropdownMenuItem
                                    // The template's hazard limits go into the config and are written with it.
                                    tpl.applyTo(cfg)
                                    appliedTemplate.value = tpl
                                    useValues(tpl.name.ifBlank { name.value }, tpl.period, cfg.recordType, cfg.startType, tpl.isBlinking)
                                    okKey.value = TrKey.CONFIG_STATUS_OK_TEMPLATE
                                    saveStatus.value = I18n.string(
                                        appLang,
                                        if (DeviceConfig.deviceNameFitsInDeviceBuffer(tpl.name)) TrKey.CONFIG_TEMPLATE_APPLIED else TrKey.CONFIG_TEMPLATE_APPLIED_SHORTENED,
                                    )
                                },
                                trailingIcon = {
                                    IconButton(onClick = {
                                        file.delete()
                                        AuditLogger.log(AuditAction.TEMPLATE_DELETE, "${I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL)}: $tplName")
                                        templates.value = LoggerTemplate.listTemplates()
                                        saveStatus.value = I18n.string(appLang, TrKey.CONFIG_TEMPLATE_DELETED_FMT, tplName)
                                    }) { Icon(painterResource(Res.drawable.ic_close), null, Modifier.size(14.dp)) }
                                },
                            )
                        }
                    }
                }
                // Setting the name state to "" opens the save dialog; null keeps it closed.
                SecondaryButton(t(TrKey.CONFIG_SAVE_TEMPLATE), onClick = { templateName.value = "" }, isDark = isDark)
                // Fills the fields from the values stored by the last successful write (see
                // writeDeviceConfig). The button is enabled only when such values exist.
                SecondaryButton(t(TrKey.CONFIG_USE_PREVIOUS_DEVICE), enabled = LastConfigStore.hasData, isDark = isDark, onClick = {
                    LastConfigStore.apply { useValues(it.name, it.period, it.recordType, it.startType, it.isBlinking) }
                    okKey.value = TrKey.CONFIG_STATUS_OK_PREVIOUS
                    saveStatus.value = I18n.string(appLang, TrKey.CONFIG_PREVIOUS_APPLIED)
                })
            }
            // The limit is the name's encoded byte length, not its character count, and input
            // beyond it is refused.
            LabeledField(
                t(TrKey.CONFIG_DEVICE_NAME), name.value, { name.value = it }, isDark,
                maxEncodedBytes = DeviceConfig.DEVICE_NAME_MAX_ENCODED_BYTES,
                encodedByteLength = deviceNameByteLength,
                enforceMaxOnInput = true,
            )
            // A live warning; configEditError blocks the write with the same check.
            if (hashNameBlocked(name.value)) Text(t(TrKey.CONFIG_NAME_HASH_BLOCKED), color = DS.red600, style = MaterialTheme.typography.labelSmall)
            ConfigLabel(t(TrKey.CONFIG_RECORDING_INTERVAL), isDark)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected when the effective period equals it, so typing "60" in the
                // custom field selects the 60 s chip.
                PERIOD_PRESETS.forEach { p ->
                    SettingsToggleChip(devicePeriodStr(p, appLang), period == p, { periodText.value = p.toString() }, isDark)
                }
            }
            // Only digits are kept, at most six, so the value before clamping is at most 999999.
            LabeledField(t(TrKey.CONFIG_CUSTOM_INTERVAL), periodText.value, { periodText.value = it.filter(Char::isDigit).take(6) }, isDark, Modifier.widthIn(max = 200.dp))
            ConfigLabel(t(TrKey.CONFIG_RECORD_TYPE), isDark)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only these two record types and, below, two start types are offered as chips.
                listOf(DeviceConfig.RecordType.REWRITE_CYCLIC, DeviceConfig.RecordType.WHILE_NOT_FULL).forEach { r ->
                    SettingsToggleChip(r.localizedTitle(), recordType.value == r, { recordType.value = r }, isDark)
                }
            }
            ConfigLabel(t(TrKey.CONFIG_START_TYPE), isDark)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(DeviceConfig.StartType.BUTTON, DeviceConfig.StartType.TIME).forEach { s ->
                    SettingsToggleChip(s.localizedTitle(), startType.value == s, { startType.value = s }, isDark)
                }
            }
            DeviceDsCheckRow(blinking.value, t(TrKey.CONFIG_BLINKING_10S), { blinking.value = it }, isDark, t(TrKey.CONFIG_BLINKING_TOOLTIP))
            DeviceDsCheckRow(scheduled.value, t(TrKey.CONFIG_DAILY_CYCLE), { scheduled.value = it }, isDark, t(TrKey.CONFIG_DAILY_CYCLE_TOOLTIP))
            // Shown only for devices with the start-delay feature; the check and the write use the
            // same condition.
            if (device.hasStartDelayFeature()) {
                LabeledField(t(TrKey.CONFIG_START_DELAY_MIN), delayText.value, { delayText.value = it.filter(Char::isDigit).take(3) }, isDark, Modifier.widthIn(max = 200.dp))
            }
            if (showTimes) {
                // Builds the start and stop rows from state pairs. Each picker button records the
                // target field and whether it is a date.
                listOf(TrKey.CONFIG_START_LABEL to (startDate to startTime), TrKey.CONFIG_STOP_LABEL to (stopDate to stopTime)).forEach { (label, fields) ->
                    DeviceDateTimeInputRow(
                        t(label), fields.first.value, fields.second.value, { fields.first.value = it }, { fields.second.value = it },
                        { picker.value = fields.first to true }, { picker.value = fields.second to false }, isDark,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled while the view model reports loading.
                PrimaryButton(t(TrKey.COMMON_WRITE), onClick = { onWriteClick() }, enabled = !isLoading)
                saveStatus.value?.let { Text(it, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }

    // One dialog at a time, for the field saved in picker. A date that does not parse opens at
    // today, and the result is written back as dd.MM.yyyy.
    picker.value?.let { (field, isDate) ->
        val close = { picker.value = null }
        if (isDate) {
            LocalDatePickerDialog(
                initialDate = parseDeviceDateToLocalDate(field.value, ZoneId.systemDefault()) ?: LocalDate.now(),
                isDark = isDark,
                onDismiss = close,
                onDateConfirmed = { field.value = it.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")); close() },
            )
        } else {
            // The wheel is bounded to 00:00:00–23:59:59, because LocalTime.MAX is trimmed to whole
            // seconds.
            ReportTimeSecondsWheelDialog(parseInputTimeHms(field.value), LocalTime.MIN, LocalTime.MAX.withNano(0), isDark, close) {
                field.value = fmtInputTimeFromLocalTime(it)
                close()
            }
        }
    }

    // A blank name leaves the dialog open. The template is built from cfg plus the card's current
    // name, effective period, types and blinking, and is stored under the trimmed name.
    templateName.value?.let { tplName ->
        ConfigDialog(t(TrKey.CONFIG_SAVE_TEMPLATE), null, t(TrKey.COMMON_SAVE), t(TrKey.CANCEL), isDark, { templateName.value = null }, onConfirm = {
            if (tplName.isBlank()) return@ConfigDialog
            templateName.value = null
            LoggerTemplate.save(
                LoggerTemplate.fromConfig(cfg).copy(name = name.value, period = period, recordType = recordType.value.name, startType = startType.value.name, isBlinking = blinking.value),
                tplName.trim(),
            )
            AuditLogger.log(AuditAction.TEMPLATE_SAVE, "${I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL)}: ${tplName.trim()}")
            saveStatus.value = I18n.string(appLang, TrKey.CONFIG_TEMPLATE_SAVED_FMT, tplName.trim())
        }) {
            // The text field writes straight into templateName, which both holds the text and
            // keeps the dialog open.
            LabeledField(t(TrKey.CONFIG_TEMPLATE_NAME), tplName, { templateName.value = it }, isDark, placeholder = t(TrKey.CONFIG_TEMPLATE_NAME_EXAMPLE))
        }
    }

    // Both buttons continue the write. "Leave as is" goes on directly, and so does a dismiss
    // request, because ConfigDialog routes it to onDismiss. Sync first sets the device time.
    clockSkew.value?.let { skew ->
        ConfigDialog(t(TrKey.CONFIG_CLOCK_SKEW_TITLE), t(TrKey.CONFIG_CLOCK_SKEW_TEXT_FMT, skew), t(TrKey.SETTINGS_TIME_SYNC_PC), t(TrKey.CONFIG_LEAVE_AS_IS), isDark, {
            clockSkew.value = null
            afterClockCheck()
        }, onConfirm = {
            clockSkew.value = null
            scope.launch {
                // The sync and its status run before the interval check, so the write that follows
                // uses the synced clock.
                manager.instrument.setDeviceTime()
                syncTimeSent(manager, appLang, saveStatus)
                afterClockCheck()
            }
        })
    }

    // Cancel drops this write entirely; nothing is sent to the logger.
    if (confirmInterval.value) {
        ConfigDialog(t(TrKey.CONFIG_INTERVAL_CHANGED_TITLE), t(TrKey.CONFIG_INTERVAL_CHANGED_TEXT), t(TrKey.COMMON_WRITE), t(TrKey.CANCEL), isDark, { confirmInterval.value = false }, onConfirm = {
            confirmInterval.value = false
            // Measures are timed as session start + index × period, so sessions recorded at the old
            // interval are cleared from the logger before the new interval is written.
            write(true)
        })
    }
}

/**
 * A muted small caption above each option group.
 */
@Composable
private fun ConfigLabel(text: String, isDark: Boolean) =
    Text(text, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)

/**
 * Shared by the template, clock-skew and interval dialogs. onDismiss serves both the dismiss
 * button and the window's dismiss request. The optional content sits between the text and the
 * buttons.
 */
@Composable
internal fun ConfigDialog(
    title: String,
    text: String?,
    confirmText: String,
    dismissText: String,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit = {},
) {
    Dialog(onDismissRequest = onDismiss) {
        // The card's width stays between 360 and 440 dp.
        AppDialogCard(isDark, Modifier.widthIn(min = 360.dp, max = 440.dp)) {
            Text(title, color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            text?.let { Text(it, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall) }
            content()
            Spacer(Modifier.height(12.dp))
            DialogButtonRow {
                SecondaryButton(dismissText, onClick = onDismiss, isDark = isDark, modifier = Modifier.weight(1f))
                PrimaryButton(confirmText, onClick = onConfirm, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** The platform rule of [com.garvimex.hid.deviceops.ConfigWriteOps.isConfigWriteAllowed], applied to the edited name. */
private fun hashNameBlocked(name: String) = currentPlatform == Platform.ANDROID && name.startsWith("#")

/** The card's rules before a write: the name rules, the start delay range, start and stop against the device clock. */
private fun configEditError(
    lang: AppLanguage,
    device: Device,
    name: String,
    delayText: String,
    showTimes: Boolean,
    startType: DeviceConfig.StartType,
    startDate: String,
    startTime: String,
    stopDate: String,
    stopTime: String,
    deviceTime: Instant?,
): String? {
    // Checks run in order and the first failure wins. For example, a "#" name on Android reports
    // the hash block even when it is also too long.
    val key = when {
        hashNameBlocked(name) -> TrKey.CONFIG_WRITE_BLOCKED_HASH
        !DeviceConfig.deviceNameFitsInDeviceBuffer(name) -> TrKey.CONFIG_NAME_TOO_LONG
        // Delay text that is empty, not a number or out of range fails here. This returns directly
        // because the message needs the maximum as a format argument.
        device.hasStartDelayFeature() && delayText.toIntOrNull()?.let(DeviceConfig::isValidStartDelayMinutes) != true ->
            return I18n.string(lang, TrKey.CONFIG_VALIDATE_START_DELAY_FMT, DeviceConfig.START_DELAY_MAX_MINUTES)
        // Without start and stop fields there is nothing more to check.
        !showTimes -> return null
        else -> {
            val start = parseDateTimeForDeviceFields(startDate, startTime)
            val stop = parseDateTimeForDeviceFields(stopDate, stopTime)
            when {
                // Start must parse. Stop may be left fully blank, but a non-blank stop must parse.
                start == null || (stop == null && (stopDate + stopTime).isNotBlank()) -> TrKey.CONFIG_VALIDATE_DATETIME
                // Only a timed start is compared with the device clock; a button start with the
                // daily cycle skips both clock checks.
                startType == DeviceConfig.StartType.TIME && deviceTime == null -> TrKey.CONFIG_VALIDATE_NEED_DEVICE_TIME
                startType == DeviceConfig.StartType.TIME && start < deviceTime -> TrKey.CONFIG_VALIDATE_START_PAST
                // Stop must be strictly later; an equal stop is rejected.
                stop != null && stop <= start -> TrKey.CONFIG_VALIDATE_STOP_AFTER_START
                else -> return null
            }
        }
    }
    // Common exit for keys whose messages take no arguments.
    return I18n.string(lang, key)
}

/**
 * Writes the card's edits to the connected logger through [com.garvimex.hid.deviceops.ConfigWriteRunner] (legacy
 * program check, platform rule, CRC check after the write). With [clearSessions] the logger's sessions are erased
 * first; that re-reads the device, so [edit] is applied to the config read then. Returns the error text, null when
 * written.
 */
internal suspend fun writeDeviceConfig(
    manager: DeviceGateway,
    lang: AppLanguage,
    clearSessions: Boolean,
    edit: (DeviceConfig) -> Unit,
): String? = withContext(Dispatchers.IO) {
    // The session clear runs first, and its failure aborts before the config is touched.
    if (clearSessions && !manager.instrument.clearDeviceSessionsBlocking()) {
        return@withContext I18n.string(lang, TrKey.CONFIG_CLEAR_SESSIONS_FAILED)
    }
    // The device is read only after the clear, so edit is applied to the config as read after it.
    val dev = manager.device ?: return@withContext I18n.string(lang, TrKey.OPS_DEVICE_NOT_CONNECTED)
    val c = dev.config
    edit(c)
    // The message is "error text: detail" when the instrument reports a detail, otherwise the
    // error text alone.
    if (!manager.instrument.writeConfig()) {
        return@withContext listOfNotNull(I18n.string(lang, TrKey.CONFIG_WRITE_ERROR), manager.instrument.lastConfigWriteError).joinToString(": ")
    }
    // Stored only after a successful write; these are the values the "use previous device" button
    // applies.
    LastConfigStore.save(c.name, c.period, c.recordType, c.startType, c.isBlinking)
    // The audit entry lists the serial, name and interval as "label: value" pairs joined with ";
    // ".
    AuditLogger.log(
        AuditAction.CONFIG_WRITE,
        listOf(
            TrKey.CONFIG_AUDIT_DEVICE_LABEL to dev.serialNumber,
            TrKey.CONFIG_AUDIT_NAME_LABEL to c.name,
            TrKey.CONFIG_AUDIT_INTERVAL_LABEL to c.period,
        ).joinToString("; ") { (k, v) -> "${I18n.string(lang, k)}: $v" },
    )
    // Null signals a successful write to the caller.
    null
}
