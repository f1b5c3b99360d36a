/*
 * Edits a logger's two hazard bounds and sends them to the device through the manager's hazard
 * operations. The card keeps one switch state and one set of text states per bound, seeded from
 * the device config. A switch toggle fills defaults if that bound's fields are empty, encodes the
 * bound straight into the shared config object, and writes at once. The confirmed write button
 * instead encodes both bounds and writes with the session clear. Every write reports into one
 * status line, which the async callback overwrites with a result message.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.device.DEFAULT_HAZARD_SECONDS
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.HAZARD_RHT_DISABLED_CODE
import com.garvimex.device.defaultHazardMainValue
import com.garvimex.device.defaultHazardRhValue
import com.garvimex.device.disableHazardLower
import com.garvimex.device.disableHazardUpper
import com.garvimex.device.parseHazardDouble
import com.garvimex.device.parseHazardSeconds
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsSwitch
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle

/** Lower and upper violation limits of a hazard logger (T, 2PT, RHT with the EXID hazard bit) and its latch. */
@Composable
fun DeviceHazardCard(device: Device, isDark: Boolean) {
    // isLoading turns off the switches, the latch-clear button and the write button while the
    // manager reports loading.
    val manager = LocalAppDependencies.current.manager
    val isLoading by manager.isLoadingState.collectAsState()
    // cfg is the same object device.config returns, not a copy, so applyHazardBound writes the
    // edited limits into it before each write is sent.
    val cfg = device.config
    val devType = device.type
    // Only ECLERK_M_RHT has the second, humidity value per bound, and every isRht branch below
    // depends on this one comparison.
    val isRht = devType == DeviceType.ECLERK_M_RHT
    // The fields start from what the logger holds and start over when the device is read again
    // (a write ends with one); the status line stays.
    fun text(value: String) = mutableStateOf(value)
    val saveStatus = remember { mutableStateOf<String?>(null) }
    val lowerEnabled = remember(device) { mutableStateOf(DeviceHazardCodec.hazardLowerEnabled(cfg, devType)) }
    val upperEnabled = remember(device) { mutableStateOf(DeviceHazardCodec.hazardUpperEnabled(cfg, devType)) }
    val lowerMainText = remember(device) { text(DeviceHazardCodec.hazardMainDisplayValue(cfg, devType, true)) }
    val upperMainText = remember(device) { text(DeviceHazardCodec.hazardMainDisplayValue(cfg, devType, false)) }
    val lowerRhText = remember(device) { text(if (isRht) DeviceHazardCodec.hazardRhDisplayValue(cfg, true) else "") }
    val upperRhText = remember(device) { text(if (isRht) DeviceHazardCodec.hazardRhDisplayValue(cfg, false) else "") }
    // Hold times are held in the config as ticks and shown here as seconds, converted with
    // cfg.period; applyHazardBound converts back with the period current at write time.
    val tLoText = remember(device) { text(DeviceHazardCodec.hazardTicksToSecondsText(cfg.hazardTimeLo, cfg.period)) }
    val tHiText = remember(device) { text(DeviceHazardCodec.hazardTicksToSecondsText(cfg.hazardTimeHi, cfg.period)) }
    val showWriteThresholdsConfirm = remember { mutableStateOf(false) }
    // These messages are looked up here, during composition, and passed down as plain strings, so
    // the async write callbacks only assign ready text.
    val writing = t(TrKey.HAZARD_WRITING)
    val cleared = t(TrKey.HAZARD_SAVED_SESSIONS_CLEARED)
    val saved = t(TrKey.COMMON_SAVED_OK)
    val failed = t(TrKey.HAZARD_WRITE_FAILED)
    val latchCleared = t(TrKey.HAZARD_LATCH_CLEARED)
    val latchFailed = t(TrKey.HAZARD_LATCH_CLEAR_FAILED)
    // The three handlers get the same state objects the columns display, so they read the texts as
    // currently edited. onLower and onUpper serve as the switches' (Boolean) -> Unit callbacks.
    val onLower = DeviceHazardCardLowerEnabledFunction(
        devType, isRht, saveStatus, lowerEnabled, lowerMainText, lowerRhText, tLoText, upperEnabled, cfg,
        writing, manager, device, cleared, saved, failed,
    )
    val onUpper = DeviceHazardCardUpperEnabledFunction(
        devType, isRht, saveStatus, upperEnabled, upperMainText, upperRhText, tHiText, lowerEnabled, cfg,
        writing, manager, device, cleared, saved, failed,
    )
    val onWrite = DeviceHazardCardWriteThresholdsFunction(
        device, showWriteThresholdsConfirm, cfg, devType, isRht, lowerEnabled, lowerMainText, tLoText, lowerRhText,
        upperEnabled, upperMainText, tHiText, upperRhText, writing, manager, saveStatus, cleared, saved, failed,
    )

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.HAZARD_THRESHOLDS_TITLE), isDark)
        // The latch box is driven by the config's triggered flags, not by anything edited on this
        // card.
        if (cfg.hazardTriggeredLo || cfg.hazardTriggeredHi) {
            InnerContainer(isDark, Modifier.fillMaxWidth()) {
                Text(t(TrKey.HAZARD_LATCH_TITLE), color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                if (cfg.hazardTriggeredLo) HazardViolationRow(t(TrKey.HAZARD_LOWER_VIOLATION), isDark)
                if (cfg.hazardTriggeredHi) HazardViolationRow(t(TrKey.HAZARD_UPPER_VIOLATION), isDark)
                SecondaryButton(
                    t(TrKey.HAZARD_CLEAR_ON_DEVICE),
                    onClick = { manager.hazard.clearHazardLatchOnDevice { ok -> saveStatus.value = if (ok == true) latchCleared else latchFailed } },
                    isDark = isDark,
                    enabled = !isLoading,
                )
            }
            Spacer(Modifier.height(12.dp))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Both columns take weight 1f and so split the row evenly. canToggle is !isLoading, so
            // the switches freeze during any operation.
            HazardBoundColumn(t(TrKey.HAZARD_LOWER_LIMIT), lowerEnabled, onLower, lowerMainText, lowerRhText, tLoText, devType, isRht, !isLoading, isDark, Modifier.weight(1f))
            HazardBoundColumn(t(TrKey.HAZARD_UPPER_LIMIT), upperEnabled, onUpper, upperMainText, upperRhText, tHiText, devType, isRht, !isLoading, isDark, Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        // This button only raises the confirm dialog. The write itself, with the session clear,
        // runs in onWrite when the dialog is confirmed.
        PrimaryButton(t(TrKey.HAZARD_WRITE_THRESHOLDS), onClick = { showWriteThresholdsConfirm.value = true }, enabled = !isLoading)
        saveStatus.value?.let { Text(it, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall) }
    }

    // The dialog is drawn outside the card. Dismissing only hides it, and onWrite hides it itself
    // before writing.
    if (showWriteThresholdsConfirm.value) {
        ConfigDialog(
            t(TrKey.HAZARD_WRITE_CONFIRM_TITLE), t(TrKey.HAZARD_WRITE_CONFIRM_TEXT), t(TrKey.HAZARD_WRITE_THRESHOLDS), t(TrKey.CANCEL), isDark,
            onDismiss = { showWriteThresholdsConfirm.value = false },
            onConfirm = onWrite,
        )
    }
}

@Composable
private fun HazardBoundColumn(
    title: String,
    enabled: MutableState<Boolean>,
    onToggle: (Boolean) -> Unit,
    mainText: MutableState<String>,
    rhText: MutableState<String>,
    secondsText: MutableState<String>,
    type: DeviceType,
    isRht: Boolean,
    canToggle: Boolean,
    isDark: Boolean,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(title, color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
            DsSwitch(checked = enabled.value, onCheckedChange = onToggle, enabled = canToggle, isDark = isDark)
        }
        @Composable
        fun field(label: String, value: MutableState<String>) {
            Text(label, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            // A field is editable only while its bound's switch is on. Typing changes only the
            // text state; nothing reaches cfg until a toggle or the confirmed write.
            DsCompactOutlinedField(value.value, { value.value = it }, isDark, variant = DsTextFieldVariant.Threshold, enabled = enabled.value)
        }
        field(hazardChannelMainLabel(type), mainText)
        // The humidity field appears only on RHT. On other types rhText stays empty, and
        // applyHazardBound never stores it there.
        if (isRht) field(t(TrKey.HAZARD_HUMIDITY_PCT), rhText)
        field(t(TrKey.HAZARD_MAX_TIME_SEC), secondsText)
    }
}

/**
 * One bound into the config: the type's "off" codes when switched off, else the encoded texts. On RHT a blank
 * temperature or humidity keeps that half off, so a limit on one of the two is possible.
 */
private fun applyHazardBound(cfg: DeviceConfig, type: DeviceType, isRht: Boolean, lower: Boolean, enabled: Boolean, mainText: String, rhText: String, secondsText: String) {
    // A switched-off bound ignores its texts and leaves them in the fields. Turning it on again
    // keeps what was typed, because fillHazardDefaults only fills when both value fields are
    // blank.
    if (!enabled) {
        if (lower) cfg.disableHazardLower(type) else cfg.disableHazardUpper(type)
        return
    }
    // Only RHT takes a blank main value as "this half off". On other types a blank text goes
    // through parseHazardDouble and encodeHazardMainValue like any other number.
    val main = if (isRht && mainText.isBlank()) HAZARD_RHT_DISABLED_CODE else DeviceHazardCodec.encodeHazardMainValue(type, parseHazardDouble(mainText))
    // rh is computed for every type but stored only when isRht, in the branches below.
    val rh = if (rhText.isBlank()) HAZARD_RHT_DISABLED_CODE else DeviceHazardCodec.encodeHazardRhValue(parseHazardDouble(rhText))
    // The seconds text becomes ticks with the current cfg.period, so the same seconds can give
    // different stored ticks under a different period.
    val ticks = DeviceHazardCodec.secondsToHazardTicks(parseHazardSeconds(secondsText), cfg.period)
    if (lower) {
        cfg.hazardLvlLo = main
        if (isRht) cfg.hazardLvlLo2 = rh
        cfg.hazardTimeLo = ticks
    } else {
        cfg.hazardLvlHi = main
        if (isRht) cfg.hazardLvlHi2 = rh
        cfg.hazardTimeHi = ticks
    }
}

/** A switch turned on with empty fields gets the type's default limit and hold time. */
private fun fillHazardDefaults(type: DeviceType, isRht: Boolean, lower: Boolean, mainText: MutableState<String>, rhText: MutableState<String>, secondsText: MutableState<String>) {
    // Text in either value field counts as filled. A half-entered RHT bound therefore keeps its
    // blank half blank, and so disabled, instead of getting a default.
    if (mainText.value.isNotBlank() || rhText.value.isNotBlank()) return
    mainText.value = defaultHazardMainValue(type, lower)
    if (isRht) rhText.value = defaultHazardRhValue(lower)
    // The hold time is replaced only when it parses to 0, so a non-zero time the user typed
    // survives a toggle even when the limits are defaulted.
    if (parseHazardSeconds(secondsText.value) == 0) secondsText.value = DEFAULT_HAZARD_SECONDS.toString()
}

private fun writeHazardThresholds(
    manager: DeviceGateway,
    device: Device?,
    clearSessions: Boolean,
    saveStatus: MutableState<String?>,
    writingThresholdsMessage: String,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    // The writing message shows at once. The callback later replaces it with exactly one of the
    // three result messages.
    saveStatus.value = writingThresholdsMessage
    manager.hazard.writeHazardConfigWithSessionClear(clearSessions) { ok ->
        saveStatus.value = when {
            ok != true -> writeFailedMessage
            // The sessions-cleared message needs both a requested clear and a device whose
            // isHazardLoggerAVariant() is true. A null device or another variant gets the plain
            // saved message, even when clearSessions is true.
            clearSessions && device?.isHazardLoggerAVariant() == true -> sessionsClearedMessage
            else -> savedMessage
        }
    }
}

/**
 * A switch writes at once (without the session clear, so without the confirm): its own bound as edited, the
 * other bound off if its switch is off.
 */
internal fun setLowerEnabled(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String?>,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    lowerRhText: MutableState<String>,
    tLoText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceGateway,
    device: Device?,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    value: Boolean,
) {
    // The switch state changes before the write, and the callback only sets the status line, so a
    // failed write leaves the switch in its new position.
    lowerEnabled.value = value
    if (value) fillHazardDefaults(devType, isRht, true, lowerMainText, lowerRhText, tLoText)
    applyHazardBound(cfg, devType, isRht, true, value, lowerMainText.value, lowerRhText.value, tLoText.value)
    // The other bound is forced off only when its switch is off. When it is on, cfg keeps its
    // current values for it, and texts edited in that column are not applied by this write.
    if (!upperEnabled.value) cfg.disableHazardUpper(devType)
    writeHazardThresholds(manager, device, false, saveStatus, writingThresholdsMessage, sessionsClearedMessage, savedMessage, writeFailedMessage)
}

/**
 * This mirrors setLowerEnabled with the bounds swapped: the upper bound is applied from its texts,
 * and the lower bound is disabled in cfg when its switch is off.
 */
internal fun setUpperEnabled(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String?>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    upperRhText: MutableState<String>,
    tHiText: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceGateway,
    device: Device?,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    value: Boolean,
) {
    upperEnabled.value = value
    if (value) fillHazardDefaults(devType, isRht, false, upperMainText, upperRhText, tHiText)
    applyHazardBound(cfg, devType, isRht, false, value, upperMainText.value, upperRhText.value, tHiText.value)
    if (!lowerEnabled.value) cfg.disableHazardLower(devType)
    writeHazardThresholds(manager, device, false, saveStatus, writingThresholdsMessage, sessionsClearedMessage, savedMessage, writeFailedMessage)
}

/** The confirmed "write thresholds": both bounds, with the session clear the hazard logger needs. */
internal fun onWriteThresholdsClick(
    device: Device?,
    showWriteThresholdsConfirm: MutableState<Boolean>,
    cfg: DeviceConfig,
    devType: DeviceType,
    isRht: Boolean,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
    writingThresholdsMessage: String,
    manager: DeviceGateway,
    saveStatus: MutableState<String?>,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    // The dialog closes before the config is touched, so it is already gone while the write runs.
    showWriteThresholdsConfirm.value = false
    // Unlike a toggle, both bounds are rebuilt from their switches and texts. An off switch writes
    // the off codes, and every edit in both columns is sent.
    applyHazardBound(cfg, devType, isRht, true, lowerEnabled.value, lowerMainText.value, lowerRhText.value, tLoText.value)
    applyHazardBound(cfg, devType, isRht, false, upperEnabled.value, upperMainText.value, upperRhText.value, tHiText.value)
    // true requests the session clear, so the result line may report cleared sessions instead of
    // the plain saved message.
    writeHazardThresholds(manager, device, true, saveStatus, writingThresholdsMessage, sessionsClearedMessage, savedMessage, writeFailedMessage)
}
