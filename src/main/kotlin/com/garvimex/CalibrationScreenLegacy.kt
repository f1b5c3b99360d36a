/*
 * Builds the calibration panel for three legacy logger types and the byte-level edits behind it.
 * CalibrationPanelContent chooses a section from the device type and keeps every field's text in
 * MutableState holders. It passes those holders to small handlers. Save and reset handlers read
 * the device's stored calibration block and parse the texts. They then build a modified copy with
 * build2PtBlock, buildKBlock or buildPBlock and give it to launchWrite. Each builder writes
 * little-endian fields into the copy and finishes with setCrcFletcher16, so the size byte and
 * checksum are always written after the data fields.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.hid.Checksum
import com.garvimex.theme.DS
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.theme.LabeledField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import kotlin.math.floor

/**
 * Check-mark colors for the mode menu: GreenOk marks the current mode and RedErr marks the others.
 */
private val GreenOk = DS.green600
private val RedErr = DS.red600

/**
 * Shows the current AdjMode in a field and lets the user pick another from a menu; the chosen
 * value is only reported through onModeChange, so the caller owns the mode state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModeDropdown(
    isDark: Boolean,
    mode: AdjMode,
    onModeChange: (AdjMode) -> Unit,
) {
    // Used for both the field text and every menu row, so a language change relabels the whole
    // dropdown.
    val appLang = LocalAppLanguage.current
    // Open/closed state is local to this dropdown, so each section's dropdown opens and closes on
    // its own.
    var expanded by remember { mutableStateOf(false) }

    // The box reports open/close requests through onExpandedChange, and the menu's own dismiss
    // callback also sets expanded to false.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it }
    ) {
        // In the dark palette the focused and unfocused values are identical, so focus does not
        // change the field's look.
        val fieldColors = if (isDark) {
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color(0xFF101212),
                unfocusedContainerColor = Color(0xFF101212),
                disabledContainerColor = Color(0xFF101212),
                focusedBorderColor = Color(0xFF323333),
                unfocusedBorderColor = Color(0xFF323333),
                focusedTextColor = Color(0xFFE9E9E9),
                unfocusedTextColor = Color(0xFFE9E9E9),
                focusedLabelColor = Color(0xFF8B8D8D),
                unfocusedLabelColor = Color(0xFF8B8D8D),
                cursorColor = Color(0xFFE9E9E9),
            )
        } else {
            // The light palette follows the same rule: each focused color equals its unfocused
            // counterpart.
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color(0xFFF5F7FF),
                unfocusedContainerColor = Color(0xFFF5F7FF),
                disabledContainerColor = Color(0xFFF5F7FF),
                focusedBorderColor = Color(0x332B2E33),
                unfocusedBorderColor = Color(0x332B2E33),
                focusedTextColor = Color(0xFF101216),
                unfocusedTextColor = Color(0xFF101216),
                focusedLabelColor = Color(0xFF4A4E57),
                unfocusedLabelColor = Color(0xFF4A4E57),
                cursorColor = Color(0xFF101216),
            )
        }

        // The field is read-only and disabled, so the mode changes only through the menu items.
        OutlinedTextField(
            value = mode.label(appLang),
            onValueChange = {},
            readOnly = true,
            enabled = false,
            colors = fieldColors,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
        )

        // Тёмное/светлое меню + цветные галочки выбрано/не выбрано
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = if (isDark) {
                // Background and border use the same 18 dp shape, so the outline follows the
                // rounded menu corners.
                Modifier
                    .background(Color(0xFF151818), RoundedCornerShape(18.dp))
                    .border(1.dp, Color(0xFF323333), RoundedCornerShape(18.dp))
            } else {
                // The light menu has a white surface with a translucent border instead of the dark
                // fill.
                Modifier
                    .background(Color.White, RoundedCornerShape(18.dp))
                    .border(1.dp, Color(0x332B2E33), RoundedCornerShape(18.dp))
            },
        ) {
            // Menu rows follow the declaration order of AdjMode.
            AdjMode.values().forEach { m ->
                val selected = (m == mode)

                // Row text color depends only on the theme, not on selection; selection shows
                // through the tint and the mark.
                val textColor = if (isDark) Color(0xFFE9E9E9) else Color(0xFF101216)

                // The two tints share the 0x1A alpha prefix, so the highlight is faint in both
                // themes.
                val rowBg = if (selected) {
                    // The highlight tint is only applied to the selected row; other rows stay
                    // transparent.
                    if (isDark) Color(0x1AB5C94E) else Color(0x1A25633B)
                } else {
                    Color.Transparent
                }

                // Every row shows a mark: a green ✔ for the current mode and a red ✘ for the
                // others.
                val check = if (selected) "✔" else "✘"
                // Mark and color switch together, so a green ✔ and a red ✘ never mix.
                val checkColor = if (selected) GreenOk else RedErr

                // Picking a row reports the mode and closes the menu, even when that mode is
                // already selected.
                DropdownMenuItem(
                    text = { Text(m.label(appLang), color = textColor, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    leadingIcon = {
                        Text(check, color = checkColor)
                    },
                    colors = MenuDefaults.itemColors(
                        textColor = textColor,
                        leadingIconColor = checkColor
                    ),
                    modifier = Modifier
                        .background(rowBg, RoundedCornerShape(12.dp)),
                    onClick = {
                        onModeChange(m)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Rounds half up at the fourth decimal before printing. For example, 1.23456f becomes
 * 1.2345600128… as a double; ×10000 plus 0.5 gives 12346.1…, floor gives 12346, and the result
 * prints as "1.2346". The same path turns 0.1f into "0.1" rather than "0.10000000149011612".
 */
private fun floatToText(v: Float): String {
    // округление до 4 знаков после запятой
    val r = floor(v.toDouble() * 10000.0 + 0.5) / 10000.0
    // Double.toString switches to exponent form below 0.001, so 0.0001 prints as "1.0E-4".
    return r.toString()
}

/**
 * Exponent text such as "1.0E-4" from floatToText parses back. Because every comma becomes a dot,
 * "1,000" reads as 1.0 and "1,2,3" gives null.
 */
internal fun parseFloatText(s: String): Float? {
    // A decimal comma is accepted, so " 1,5 " gives 1.5; empty or non-numeric text gives null.
    return s.trim().replace(',', '.').toFloatOrNull()
}

/**
 * Reads a fixed-width text field of the legacy block; the P section reads the measured value at
 * offset 2 (15 bytes) and the units at offset 17 (10 bytes).
 */
private fun decodeFixedCp1251(block: ByteArray, start: Int, len: Int): String {
    // Throws if start + len runs past the end of the block.
    val slice = block.copyOfRange(start, start + len)
    // Text ends at the first zero byte; without one, all len bytes are decoded.
    val zero = slice.indexOfFirst { it == 0.toByte() }
    // Bytes after the first zero are ignored even if they are not zero.
    val content = if (zero < 0) slice else slice.copyOfRange(0, zero)
    // cp1251 is a single-byte charset, so each byte decodes to exactly one character.
    return content.toString(Charset.forName("cp1251"))
}

/**
 * The inverse of decodeFixedCp1251: the result is always exactly len bytes, so it can be copied
 * over a fixed-width field without shifting its neighbours.
 */
private fun encodeFixedCp1251(s: String, len: Int): ByteArray {
    val out = ByteArray(len) { 0 }
    // Characters that cp1251 cannot encode become '?'.
    val bytes = s.toByteArray(Charset.forName("cp1251"))
    // Longer text is cut at len bytes; shorter text leaves the rest as zeros.
    val n = minOf(len, bytes.size)
    // With a single-byte charset, cutting at len bytes cuts at len characters, so a 20-character
    // value in a 15-byte field keeps its first 15.
    bytes.copyInto(out, 0, 0, n)
    return out
}

/** len у нас = block.size; crc занимает 2 последних байта. */
private fun setCrcFletcher16(block: ByteArray): ByteArray {
    // Byte 0 is overwritten with the block size; toByte keeps only the low 8 bits, so a 79-byte
    // block stores 79 but a 300-byte block would store 44.
    val len = block.size
    // The checksum covers every byte except the last two, which then receive it, as the logger
    // checks it (LegacyAdjustVerify).
    val crc = Checksum.fletcher16UsbLegacy(block, len - 2)
    ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).apply {
        put(0, len.toByte())
        // The 16-bit sum is stored low byte first at len-2 and len-1, so the block needs at least
        // 2 bytes.
        putShort(len - 2, crc.toShort())
    }
    // Returns the same array it changed in place; every caller passes its own copy.
    return block
}

/**
 * Byte 0 and the checksum are not set here but in setCrcFletcher16, so an N-byte block leaves with
 * N at byte 0.
 */
internal fun build2PtBlock(block0: ByteArray, t1Offset: Float, t1Slope: Float, t2Offset: Float, t2Slope: Float): ByteArray {
    // Works on a copy, so the block read from the device is left unchanged.
    val out = block0.copyOf()
    ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).apply {
        // Four little-endian floats fill bytes 20..35; a shorter block makes ByteBuffer throw
        // IndexOutOfBoundsException.
        putFloat(20, t1Offset)
        // Field order in the block is T1 offset, T1 slope, T2 offset, T2 slope, four bytes each.
        putFloat(24, t1Slope)
        putFloat(28, t2Offset)
        putFloat(32, t2Slope)
    }
    // The checksum is computed last because it covers the floats just written; done earlier, it
    // would not match the stored values.
    return setCrcFletcher16(out)
}

/** KBlock (30): offset float[20], incline float[24] */
internal fun buildKBlock(block0: ByteArray, offset: Float, incline: Float): ByteArray {
    // The copy keeps every byte of the device's block except those written below.
    val out = block0.copyOf()
    ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).apply {
        put(0, 30.toByte())
        // In a 30-byte block, offset takes 20..23 and incline 24..27, so the checksum lands right
        // after them at 28..29.
        putFloat(20, offset)
        putFloat(24, incline)
    }
    return setCrcFletcher16(out)
}

/** PBlock (79): measValue char[15] +2..16, dimension char[10] +17..26 */
internal fun buildPBlock(
    block0: ByteArray,
    measValue: String,
    units: String,
    pMin: Float,
    pMax: Float,
    uMin: Float,
    uMax: Float,
): ByteArray {
    // Bytes outside the two text fields and the four floats keep the values read from the device.
    val out = block0.copyOf()
    ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).apply {
        put(0, 79.toByte())
    }

    // Each text field is cut to its width and zero-padded; a value that fills the whole width has
    // no terminating zero.
    val m = encodeFixedCp1251(measValue, 15)
    // Units are encoded into 10 bytes, the width read back by decodeFixedCp1251 at offset 17.
    val u = encodeFixedCp1251(units, 10)

    // The measured value fills 2..16 and the units fill 17..26, so the two fields meet with no
    // gap.
    m.copyInto(out, destinationOffset = 2)
    u.copyInto(out, destinationOffset = 17)

    ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).apply {
        // These floats fill bytes 61..76; in a 79-byte block the checksum then takes 77..78.
        putFloat(61, pMin)
        putFloat(65, pMax)
        putFloat(69, uMin)
        putFloat(73, uMax)
    }
    // Text fields and floats are both in place before the checksum, so it covers all edits.
    return setCrcFletcher16(out)
}

/**
 * Each onX setter only assigns the state it receives; CalibField passes in its own holder, so one
 * setter shape serves every field.
 */
private fun onMode2PtChange(mode2PtDelegate: MutableState<AdjMode>, mode: AdjMode) {
    mode2PtDelegate.value = mode
}

private fun onT1OffsetTargetChange(t1OffsetTargetTextDelegate: MutableState<String>, s: String) {
    t1OffsetTargetTextDelegate.value = s
}

private fun onT1SlopeTargetChange(t1SlopeTargetTextDelegate: MutableState<String>, s: String) {
    t1SlopeTargetTextDelegate.value = s
}

private fun onT2OffsetTargetChange(t2OffsetTargetTextDelegate: MutableState<String>, s: String) {
    t2OffsetTargetTextDelegate.value = s
}

private fun onT2SlopeTargetChange(t2SlopeTargetTextDelegate: MutableState<String>, s: String) {
    t2SlopeTargetTextDelegate.value = s
}

// Сброс двухточечной калибровки: смещения 0, наклоны 1
private fun resetTwoPointA(
    deviceState: MutableState<Device?>,
    appLang: AppLanguage,
    isOff: Boolean,
    scope: CoroutineScope,
    messageDelegate: MutableState<String>,
    manager: DeviceGateway,
) {
    // Without a device or a stored calibration block, the reset does nothing and shows no message.
    val d = deviceState.value ?: return
    // eclLegacyCalibrBlock gives the block as last read from the device; it is the template for
    // the rewritten copy.
    val block0 = d.eclLegacyCalibrBlock() ?: return
    // Zero offsets and unit slopes go into bytes 20..35 of the copy.
    val updated = build2PtBlock(block0, 0f, 1f, 0f, 1f)
    // The success text is resolved before the write starts and given to launchWrite with the new
    // block.
    launchWrite(isOff, appLang, scope, messageDelegate, manager, updated, I18n.string(appLang, TrKey.CALIB_OK_2PT_RESET))
}

private fun onT1OffsetChange(t1OffsetTextDelegate: MutableState<String>, s: String) {
    t1OffsetTextDelegate.value = s
}

private fun onT1SlopeChange(t1SlopeTextDelegate: MutableState<String>, s: String) {
    t1SlopeTextDelegate.value = s
}

private fun onT2OffsetChange(t2OffsetTextDelegate: MutableState<String>, s: String) {
    t2OffsetTextDelegate.value = s
}

private fun onT2SlopeChange(t2SlopeTextDelegate: MutableState<String>, s: String) {
    t2SlopeTextDelegate.value = s
}

// Сброс двухточечной калибровки: смещения 0, наклоны 1
private fun resetTwoPointB(
    deviceState: MutableState<Device?>,
    appLang: AppLanguage,
    isOff: Boolean,
    scope: CoroutineScope,
    messageDelegate: MutableState<String>,
    manager: DeviceGateway,
) {
    // Without a device or a stored calibration block, the reset does nothing and shows no message.
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: return
    // Same values and message as resetTwoPointA; this one is wired to the reset button of the
    // manual section, A to the automatic one.
    val updated = build2PtBlock(block0, 0f, 1f, 0f, 1f)
    launchWrite(isOff, appLang, scope, messageDelegate, manager, updated, I18n.string(appLang, TrKey.CALIB_OK_2PT_RESET))
}

// Разбирает введённые значения; при первой ошибке показывает диалог и ничего не пишет
private fun save2PtClicked(
    deviceState: MutableState<Device?>,
    appLang: AppLanguage,
    t1OffsetTextDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    t1SlopeTextDelegate: MutableState<String>,
    t2OffsetTextDelegate: MutableState<String>,
    t2SlopeTextDelegate: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
    manager: DeviceGateway,
) {
    // Without a device or a stored calibration block, nothing is written and no message is shown.
    val d = deviceState.value ?: return
    // The block is fetched before parsing, so with no block even invalid text shows no error.
    val block0 = d.eclLegacyCalibrBlock() ?: return

    // Fields are checked in order: T1 offset, T1 slope, T2 offset, T2 slope. Only the first
    // invalid one is reported.
    val u0 = parseFloatText(t1OffsetTextDelegate.value) ?: run {
        // Returning here skips the other fields and the write, so a partly valid form changes
        // nothing on the device.
        showFailDialog(messageDelegate, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T1_OFFSET))
        return
    }
    val u1 = parseFloatText(t1SlopeTextDelegate.value) ?: run {
        showFailDialog(messageDelegate, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T1_SLOPE))
        return
    }
    val u2 = parseFloatText(t2OffsetTextDelegate.value) ?: run {
        showFailDialog(messageDelegate, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T2_OFFSET))
        return
    }
    val u3 = parseFloatText(t2SlopeTextDelegate.value) ?: run {
        showFailDialog(messageDelegate, I18n.string(appLang, TrKey.CALIB_ERR_INVALID_T2_SLOPE))
        return
    }

    // u0..u3 go to bytes 20, 24, 28 and 32; for example, "0,5" typed as T1 offset is stored as 0.5
    // in bytes 20..23.
    val updated = build2PtBlock(block0, u0, u1, u2, u3)
    // Only reached when all four texts parsed.
    launchWrite(isOff, appLang, scope, messageDelegate, manager, updated, I18n.string(appLang, TrKey.CALIB_OK_2PT_SAVED))
}

private fun onModeKChange(modeKDelegate: MutableState<AdjMode>, mode: AdjMode) {
    modeKDelegate.value = mode
}

/**
 * Holds the typed K offset target; the incline target uses its own setter.
 */
private fun onKOffsetTargetChange(kOffsetTargetTextDelegate: MutableState<String>, s: String) {
    kOffsetTargetTextDelegate.value = s
}

/**
 * A text field with an optional button; onAction is only reachable when action is not null.
 */
@Composable
private fun CalibField(
    label: String,
    state: MutableState<String>,
    onChange: (MutableState<String>, String) -> Unit,
    isDark: Boolean,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Weight 1f gives the field all width the button leaves, so the button keeps its natural
        // size.
        LabeledField(label, state.value, { onChange(state, it) }, isDark, Modifier.weight(1f))
        if (action != null) PrimaryButton(action, onAction)
    }
}

/** Разделы калибровки подключённого прибора: 2PT, K или P; иначе — сообщение о недоступности. */
@Composable
internal fun CalibrationPanelContent(isDark: Boolean, appLang: AppLanguage, message: MutableState<String>) {
    val manager = LocalAppDependencies.current.manager
    // uiDevice is used only as a remember key below; its value is not read directly.
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    // Renewed whenever the device is read again (after a write too), so the fields show what the
    // logger now holds.
    val deviceState = remember(uiDevice) { mutableStateOf(manager.device) }
    val d = deviceState.value
    // Taken once per composition and captured by the handlers created in it.
    val isOff = d?.status == DeviceStatus.OFF
    val block = d?.eclLegacyCalibrBlock()
    val scope = rememberCoroutineScope()
    // Short helper so each label is resolved in the panel's language.
    val tr = { key: TrKey -> I18n.string(appLang, key) }
    // Muted small text used for hints and column captions in the K section.
    val hint = @Composable { key: TrKey -> Text(tr(key), color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall) }
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(tr(TrKey.CALIB_TITLE), isDark)
        // The when branches on the device type; any other type, or no device, shows the
        // unavailability notice.
        when (d?.type) {
            DeviceType.ECLERK_M_2PT -> {
                // If adjust is not a DeviceAdjustPT, pt is null and the manual fields start empty.
                val pt = d.adjust as? DeviceAdjustPT
                // Remembered without a key, so the chosen mode survives device re-reads; it starts
                // in AUTO.
                val mode2Pt = remember { mutableStateOf(AdjMode.AUTO) }
                // Target texts also have no key, so typed targets stay after a re-read or a write.
                val targets = remember { List(4) { mutableStateOf("") } }
                // Keyed on the device, so a re-read replaces unsaved manual edits with
                // udata[0..3], shown in T1 offset, T1 slope, T2 offset, T2 slope order.
                val values = remember(d) { List(4) { i -> mutableStateOf(pt?.let { floatToText(it.udata[i]) }.orEmpty()) } }
                ModeDropdown(isDark, mode2Pt.value) { onMode2PtChange(mode2Pt, it) }
                if (mode2Pt.value == AdjMode.AUTO) {
                    hint(TrKey.CALIB_AUTO_LEGACY_HINT)
                    // Each triple pairs a field label, a button label and a calibrate function;
                    // position i also selects targets[i] and the i-th setter.
                    listOf(
                        Triple(TrKey.CALIB_FIELD_T1_OFFSET_TADJ, TrKey.CALIB_BTN_AUTO_T1_OFFSET, ::calibrateT1Offset),
                        Triple(TrKey.CALIB_FIELD_T1_SLOPE_TADJ, TrKey.CALIB_BTN_AUTO_T1_SLOPE, ::calibrateT1Slope),
                        Triple(TrKey.CALIB_FIELD_T2_OFFSET_TADJ, TrKey.CALIB_BTN_AUTO_T2_OFFSET, ::calibrateT2Offset),
                        Triple(TrKey.CALIB_FIELD_T2_SLOPE_TADJ, TrKey.CALIB_BTN_AUTO_T2_SLOPE, ::calibrateT2Slope),
                    ).forEachIndexed { i, (label, button, calibrate) ->
                        val onChange = listOf(::onT1OffsetTargetChange, ::onT1SlopeTargetChange, ::onT2OffsetTargetChange, ::onT2SlopeTargetChange)[i]
                        CalibField(tr(label), targets[i], onChange, isDark, tr(button)) {
                            // The calibrate call runs in the panel's coroutine scope, with the
                            // isOff value from this composition.
                            scope.launch { calibrate(deviceState, manager, appLang, message, targets[i], isOff, scope) }
                        }
                    }
                    // In AUTO mode the reset button calls resetTwoPointA; the manual row calls
                    // resetTwoPointB.
                    SecondaryButton(tr(TrKey.CALIB_RESET_01), { resetTwoPointA(deviceState, appLang, isOff, scope, message, manager) }, isDark)
                } else {
                    // Manual mode edits the four device values directly, in the same order as
                    // their block offsets.
                    listOf(TrKey.CALIB_FIELD_T1_OFFSET, TrKey.CALIB_FIELD_T1_SLOPE, TrKey.CALIB_FIELD_T2_OFFSET, TrKey.CALIB_FIELD_T2_SLOPE)
                        .forEachIndexed { i, label ->
                            CalibField(tr(label), values[i], listOf(::onT1OffsetChange, ::onT1SlopeChange, ::onT2OffsetChange, ::onT2SlopeChange)[i], isDark)
                        }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryButton(tr(TrKey.CALIB_RESET_01), { resetTwoPointB(deviceState, appLang, isOff, scope, message, manager) }, isDark)
                        PrimaryButton(tr(TrKey.CALIB_SAVE), {
                            // values[0] comes before message because save2PtClicked takes the T1
                            // offset holder ahead of the message holder.
                            save2PtClicked(deviceState, appLang, values[0], message, values[1], values[2], values[3], isOff, scope, manager)
                        })
                    }
                }
            }
            DeviceType.ECLERK_M_K -> {
                // A null k, from an adjust object of another type, leaves the current values, the
                // fields and the CRC line empty.
                val k = d.adjust as? DeviceAdjustK
                // Mode and targets have no key, as in the 2PT section; kOffset and kIncline are
                // keyed on the device and refresh on re-read.
                val modeK = remember { mutableStateOf(AdjMode.AUTO) }
                val kOffsetTarget = remember { mutableStateOf("") }
                val kInclineTarget = remember { mutableStateOf("") }
                // data[4] holds the offset and data[5] the incline; the AUTO rows read the same
                // two indexes.
                val kOffset = remember(d) { mutableStateOf(k?.let { floatToText(it.data[4]) }.orEmpty()) }
                val kIncline = remember(d) { mutableStateOf(k?.let { floatToText(it.data[5]) }.orEmpty()) }
                ModeDropdown(isDark, modeK.value) { onModeKChange(modeK, it) }
                if (modeK.value == AdjMode.AUTO) {
                    hint(TrKey.CALIB_K_AUTO_HINT)
                    // The index in each triple selects both the data value shown and the handler,
                    // so 4 means offset and 5 means incline.
                    listOf(
                        Triple(TrKey.CALIB_K_ROW_OFFSET, kOffsetTarget, 4),
                        Triple(TrKey.CALIB_K_ROW_SLOPE, kInclineTarget, 5),
                    ).forEach { (row, target, index) ->
                        hint(TrKey.CALIB_K_COL_CURRENT)
                        // Shows the device's current value next to its row label, rounded by
                        // floatToText.
                        Text("${tr(row)}: ${k?.let { floatToText(it.data[index]) }.orEmpty()}", color = DS.textPrimary(isDark))
                        // The same index test picks the apply function on click, keeping setter
                        // and action aligned.
                        val onChange = if (index == 4) ::onKOffsetTargetChange else ::onKInclineTargetTextChange
                        CalibField(tr(TrKey.CALIB_K_COL_T_ADJ), target, onChange, isDark, tr(TrKey.CALIB_ADJUST)) {
                            scope.launch {
                                if (index == 4) {
                                    applyKOffsetCalibration(deviceState, manager, appLang, message, target, isOff, scope)
                                } else {
                                    applyKInclineCalibration(deviceState, manager, appLang, message, target, isOff, scope)
                                }
                            }
                        }
                    }
                    // resetKFromTarget serves AUTO mode; manual mode uses resetK.
                    SecondaryButton(tr(TrKey.CALIB_RESET_01), { resetKFromTarget(deviceState, appLang, isOff, scope, message, manager) }, isDark)
                } else {
                    CalibField(tr(TrKey.CALIB_FIELD_K_OFFSET), kOffset, ::onKOffsetTextChange, isDark)
                    CalibField(tr(TrKey.CALIB_FIELD_K_INCLINE), kIncline, ::onKInclineTextChange, isDark)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryButton(tr(TrKey.CALIB_RESET_01), { resetK(deviceState, appLang, isOff, scope, message, manager) }, isDark)
                        // saveK receives the offset holder before the message holder, matching its
                        // parameter order.
                        PrimaryButton(tr(TrKey.CALIB_SAVE), { saveK(deviceState, appLang, kOffset, message, kIncline, isOff, scope, manager) })
                    }
                }
                hint(TrKey.CALIB_CRC)
                // "%04X" pads the checksum to four uppercase hex digits, so 0x3A7 shows as "03A7".
                Text(k?.let { "%04X".format(it.crc) }.orEmpty(), color = DS.textPrimary(isDark))
            }
            DeviceType.ECLERK_M_P -> {
                // Wraps the block without copying and is only used here to read the four range
                // floats.
                val bb = block?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) }
                // An empty decoded field, such as one whose first byte is zero, falls back to the
                // default label.
                val pMeas = remember(d) { mutableStateOf(block?.let { decodeFixedCp1251(it, 2, 15) }.orEmpty().ifEmpty { tr(TrKey.CALIB_P_DEFAULT_MEAS) }) }
                val pUnits = remember(d) { mutableStateOf(block?.let { decodeFixedCp1251(it, 17, 10) }.orEmpty().ifEmpty { tr(TrKey.CALIB_P_DEFAULT_UNITS) }) }
                // Pmin, Pmax, Umin, Umax: the floats at 61, 65, 69 and 73.
                val range = remember(d) { List(4) { i -> mutableStateOf(bb?.let { floatToText(it.getFloat(61 + 4 * i)) }.orEmpty()) } }
                CalibField(tr(TrKey.CALIB_FIELD_P_MEAS), pMeas, ::onPMeasTextChange, isDark)
                CalibField(tr(TrKey.CALIB_FIELD_P_UNITS), pUnits, ::onPUnitsTextChange, isDark)
                // Setter order matches range: Pmin, Pmax, Umin, Umax.
                val onChange = listOf(::onPMinTextChange, ::onPMaxTextChange, ::onPUMinTextChange, ::onPUMaxTextChange)
                // Two rows of two: pair 0 covers indexes 0 and 1 (Pmin, Pmax) and pair 1 covers 2
                // and 3 (Umin, Umax).
                for (pair in 0..1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (i in 2 * pair..2 * pair + 1) {
                            // Even indexes get the minimum label and odd ones the maximum, so each
                            // row reads min then max.
                            LabeledField(
                                tr(if (i % 2 == 0) TrKey.COMMON_MINIMUM else TrKey.COMMON_MAXIMUM),
                                range[i].value, { onChange[i](range[i], it) }, isDark, Modifier.weight(1f),
                            )
                        }
                    }
                }
                PrimaryButton(tr(TrKey.CALIB_SAVE), {
                    // The range holders go in index order, with message after the first, followed
                    // by the two text fields.
                    saveP(deviceState, appLang, range[0], message, range[1], range[2], range[3], pMeas, pUnits, isOff, scope, manager)
                })
            }
            else -> UnavailableNotice(appLang, isDark)
        }
    }
}
