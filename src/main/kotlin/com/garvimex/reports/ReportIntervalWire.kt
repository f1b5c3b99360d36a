/*
 * Formats, masks and parses report interval bounds as `dd.MM.yyyy HH:mm:ss` in the system default
 * time zone, and provides a Compose input field that applies that mask while the user types. Typed
 * text is reduced to at most 14 digits, and separators are re-inserted by the normalizer. Once all
 * 14 digits are present, the text is canonicalized by parsing it and formatting it again. The
 * field keeps its own TextFieldValue so it can place the caret, and it reconciles that state with
 * the caller's value when the value changes and when the field gains focus.
 */
package com.garvimex.reports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_calendar
import org.jetbrains.compose.resources.painterResource
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Wire-формат дат отчётов: `dd.MM.yyyy HH:mm:ss` в **локальном** поясе.
 */
private val REPORT_INTERVAL_INPUT_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")

/**
 * Output has second precision, so sub-second parts are dropped; it round-trips through the strict
 * parser only while the default zone stays the same.
 */
fun formatReportIntervalInput(instant: Instant): String =
    REPORT_INTERVAL_INPUT_FORMAT.withZone(ZoneId.systemDefault()).format(instant)

/** Пока пользователь печатает: только цифры и структура dd.MM.yyyy HH:mm:ss. */
fun normalizeReportIntervalInput(raw: String): String {
    // Everything except digits is discarded, and digits past the 14th are cut off, so pasted text
    // of any shape is reduced to the mask's slots.
    val d = raw.filter { it.isDigit() }.take(14)
    if (d.isEmpty()) return ""
    val out = StringBuilder()
    for ((idx, c) in d.withIndex()) {
        out.append(c)
        when (idx) {
            // A separator is added only when another digit follows, so the result never ends in a
            // separator; for example, "0101202" becomes "01.01.202", and 14 digits become
            // "01.01.2025 00:00:00".
            1, 3 -> if (idx < d.lastIndex) out.append('.')
            7 -> if (idx < d.lastIndex) out.append(' ')
            9, 11 -> if (idx < d.lastIndex) out.append(':')
        }
    }
    return out.toString()
}

fun parseReportIntervalInputStrict(text: String): Instant? {
    val v = text.trim()
    // Пример: 01.01.2025 00:00:00
    if (!Regex("^\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}$").matches(v)) return null
    // Values that fit the regex but are rejected by the formatter make parse throw, and
    // runCatching turns that into null.
    return runCatching {
        LocalDateTime.parse(v, REPORT_INTERVAL_INPUT_FORMAT)
            .atZone(ZoneId.systemDefault())
            .toInstant()
    }.getOrNull()
}

/**
 * Парсинг границы интервала: wire `dd.MM.yyyy HH:mm:ss` в локальном поясе,
 * иначе fallback [parseDateTimeFlexible].
 */
fun parseReportIntervalWire(text: String): Instant? =
    parseReportIntervalInputStrict(text) ?: parseDateTimeFlexible(text)

/**
 * Канонический wire для отображения/сохранения. Нераспознанную строку приводим к маске
 * [normalizeReportIntervalInput] по её цифрам (не более 14).
 */
fun canonicalizeReportIntervalWire(text: String): String {
    val t = text.trim()
    if (t.isEmpty()) return ""
    // Text that parses under either parser is rewritten in the wire format, so an accepted
    // non-wire spelling is shown as `dd.MM.yyyy HH:mm:ss`.
    parseReportIntervalWire(t)?.let { return formatReportIntervalInput(it) }
    val digits = t.filter { it.isDigit() }
    if (digits.length >= 14) {
        return normalizeReportIntervalInput(digits.take(14))
    }
    return normalizeReportIntervalInput(t)
}

/** Каретка после [digitCount]-й цифры в уже отформатированной строке. */
private fun caretAfterDigitCount(formatted: String, digitCount: Int): Int {
    // This returns the index just past the n-th digit; for "01.01.2025" with digitCount 3, the
    // digits at indexes 0, 1 and 3 give 4. If there are fewer digits than requested, the result is
    // the end of the string.
    if (digitCount <= 0) return 0
    var seen = 0
    for (i in formatted.indices) {
        if (formatted[i].isDigit()) {
            seen++
            if (seen == digitCount) return (i + 1).coerceAtMost(formatted.length)
        }
    }
    return formatted.length
}

/**
 * Поле «с / по» с маской wire `dd.MM.yyyy HH:mm:ss`.
 */
@Composable
fun MaskedReportDateTimeField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    pickEnabled: Boolean = false,
    onOpenPick: (() -> Unit)? = null,
) {
    // Without a key, this initial value is computed only once, and later changes to value are
    // handled by the LaunchedEffect below.
    var tfv by remember {
        mutableStateOf(
            TextFieldValue(canonicalizeReportIntervalWire(value)),
        )
    }
    // Внешняя смена value — выровнять канон и каретку в конец, если текст расходится
    // с тем, что сейчас показываем.
    LaunchedEffect(value) {
        val canonical = canonicalizeReportIntervalWire(value)
        // tfv is replaced only when the canonical text differs, so a value echoed back that
        // canonicalizes to the shown text leaves the caret where typing put it.
        if (canonical != tfv.text) {
            tfv = TextFieldValue(canonical, TextRange(canonical.length))
        }
    }
    Column {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        DsCompactOutlinedField(
            value = tfv,
            onValueChange = { incoming ->
                val start = minOf(incoming.selection.start, incoming.selection.end)
                    .coerceIn(0, incoming.text.length)
                val digitsBeforeCaret = incoming.text.take(start).count { it.isDigit() }
                val allDigits = incoming.text.filter { it.isDigit() }.take(14)
                // Каретку ставим после того же числа цифр, что было слева от неё во входе.
                val caretDigits = digitsBeforeCaret.coerceIn(0, 14)
                val formatted = normalizeReportIntervalInput(allDigits)
                val out = if (allDigits.length >= 14) canonicalizeReportIntervalWire(formatted) else formatted
                val newCaret = caretAfterDigitCount(out, caretDigits.coerceIn(0, allDigits.length))
                    .coerceIn(0, out.length)
                tfv = TextFieldValue(out, TextRange(newCaret, newCaret))
                onValueChange(out)
            },
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focus ->
                    // При получении фокуса приводим текст к канону и отдаём наружу, если он изменился.
                    if (focus.isFocused) {
                        // Focus is the other point where tfv is canonicalized; the caller is
                        // notified only if the text actually changed.
                        val canonical = canonicalizeReportIntervalWire(tfv.text)
                        if (canonical != tfv.text) {
                            tfv = TextFieldValue(canonical, TextRange(canonical.length))
                            onValueChange(canonical)
                        }
                    }
                },
            variant = DsTextFieldVariant.Threshold,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = MaterialTheme.typography.bodySmall,
            trailingIcon = if (onOpenPick != null) {
                {
                    // The picker button is shown whenever onOpenPick is given, but it can be
                    // clicked only when pickEnabled is true; when disabled, the icon is drawn in a
                    // faded muted colour.
                    IconButton(
                        onClick = onOpenPick,
                        enabled = pickEnabled,
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_calendar),
                            contentDescription = t(TrKey.REPORT_PICK_DATETIME_A11Y),
                            modifier = Modifier.size(18.dp),
                            tint = if (pickEnabled) DS.blue600 else DS.textMuted(isDark).copy(alpha = 0.45f),
                        )
                    }
                }
            } else {
                // With no picker callback, the field has no trailing icon.
                null
            },
        )
    }
}
