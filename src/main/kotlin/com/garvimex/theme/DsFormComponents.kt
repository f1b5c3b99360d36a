/*
 * Builds the compact form inputs of the design system on top of Compose's BasicTextField and
 * Material's outlined-field colors. Two DsCompactOutlinedField overloads, one for plain strings
 * and one for TextFieldValue, draw the same fixed-height box. Its background comes from the
 * variant, and its border shows error first, then focus, then the theme default. dsTextFieldColors
 * applies the same palette to outlined Material fields, and a deprecated alias covers the
 * threshold variant. LabeledField puts a label above the string field. When a byte limit is set,
 * it either marks an over-long value red or trims each edit through clampToEncodedByteLimit.
 */
package com.garvimex.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.t

/*
 * Компактные поля форм дизайн-системы.
 * Цвета — [DS]; высоты — [Dimens].
 */

/** Фиксированная высота компактного поля. */
fun Modifier.dsCompactFieldHeight(): Modifier = this
    .heightIn(min = Dimens.compactFieldHeight, max = Dimens.compactFieldHeight)

/** Фиксированная высота компактного поля с лейблом. */
fun Modifier.dsCompactFieldHeightLabeled(): Modifier = this
    .heightIn(min = Dimens.compactFieldHeightLabeled, max = Dimens.compactFieldHeightLabeled)

/**
 * Фон поля варианта [DsTextFieldVariant.Threshold]: в тёмной теме #3F3F46, в светлой — белый.
 */
fun violationThresholdFieldBackground(isDark: Boolean): Color =
    if (isDark) {
        Color(0xFF3F3F46)
    } else {
        Color.White
    }

/**
 * Компактное поле без Material-обводки, placeholder **10 sp** (если пуст — показывается [label]).
 * Фон задаёт [variant]: `surface` или [violationThresholdFieldBackground].
 */
@Composable
fun DsCompactOutlinedField(
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    variant: DsTextFieldVariant = DsTextFieldVariant.Default,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    val textCol = DS.textPrimary(isDark)
    // Falls back to the label only when the placeholder is blank: placeholder "  " with label
    // "Name" gives hint "Name". With no label either, the hint is empty and no hint text is drawn.
    val hint = placeholder.ifBlank { label.orEmpty() }
    // Lists both variants with no else branch, so a new DsTextFieldVariant value will not compile
    // here until it is given a background.
    val fieldBg = when (variant) {
        DsTextFieldVariant.Default -> DS.surface(isDark)
        DsTextFieldVariant.Threshold -> violationThresholdFieldBackground(isDark)
    }
    // Focus is kept per call site by remember and updated by onFocusChanged below; it drives only
    // the border color.
    var focused by remember { mutableStateOf(false) }
    // Error wins over focus: a focused field with isError true still shows red.
    val border = when {
        isError -> DS.red600
        focused -> DS.blue600
        else -> DS.border(isDark)
    }
    // The caller's modifier comes first. The chain then forces full width and a height fixed at
    // Dimens.compactFieldHeight, and clips to the micro shape so the background and the 1 dp
    // border share its corners.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Dimens.compactFieldHeight, max = Dimens.compactFieldHeight)
            .clip(Radius.microShape)
            .background(fieldBg, Radius.microShape)
            .border(1.dp, border, Radius.microShape)
            .onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(
            color = if (enabled) textCol else textCol.copy(alpha = 0.38f),
            fontSize = 12.sp,
            lineHeight = 16.sp,
        ),
        keyboardOptions = keyboardOptions,
        singleLine = true,
        cursorBrush = SolidColor(DS.blue600),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted Box takes all the width left after the trailing icon. It stacks the
                // hint under the inner text, so both start at the same position.
                Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint is only an overlay while the value is empty and disappears with the
                    // first typed character.
                    if (value.isEmpty() && hint.isNotEmpty()) {
                        Text(
                            hint,
                            color = DS.textMuted(isDark).copy(alpha = 0.55f),
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The editable text is drawn after the hint so it lies on top; without this
                    // call the field shows no text or cursor.
                    inner()
                }
                // The optional icon keeps its own width at the end of the row, inside the 10 dp
                // padding.
                trailingIcon?.invoke()
            }
        },
    )
}

/** Вариант для [TextFieldValue] (курсор/выделение): тот же вид, что и у строкового поля. */
@Composable
fun DsCompactOutlinedField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    variant: DsTextFieldVariant = DsTextFieldVariant.Default,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // Same layout as the string overload, except there is no label, so the hint is only the
    // placeholder.
    val textCol = DS.textPrimary(isDark)
    val fieldBg = when (variant) {
        DsTextFieldVariant.Default -> DS.surface(isDark)
        DsTextFieldVariant.Threshold -> violationThresholdFieldBackground(isDark)
    }
    var focused by remember { mutableStateOf(false) }
    val border = when { isError -> DS.red600
        focused -> DS.blue600
        else -> DS.border(isDark) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Dimens.compactFieldHeight, max = Dimens.compactFieldHeight)
            .clip(Radius.microShape)
            .background(fieldBg, Radius.microShape)
            .border(1.dp, border, Radius.microShape)
            .onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(
            color = if (enabled) textCol else textCol.copy(alpha = 0.38f),
            fontSize = 12.sp,
            lineHeight = 16.sp,
        ),
        keyboardOptions = keyboardOptions,
        singleLine = true,
        cursorBrush = SolidColor(DS.blue600),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Unlike the string overload, this checks isNotEmpty rather than blankness, so
                    // a placeholder of spaces is still drawn. Emptiness is read from value.text
                    // because the value also carries the selection.
                    if (value.text.isEmpty() && placeholder.isNotEmpty()) {
                        Text(
                            placeholder,
                            color = DS.textMuted(isDark).copy(alpha = 0.55f),
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    inner()
                }
                trailingIcon?.invoke()
            }
        },
    )
}

/**
 * Цвета [OutlinedTextFieldDefaults]: [DsTextFieldVariant.Default] — фон `surface`;
 * [DsTextFieldVariant.Threshold] — фон [violationThresholdFieldBackground].
 */
@Composable
fun dsTextFieldColors(isDark: Boolean, variant: DsTextFieldVariant = DsTextFieldVariant.Default): TextFieldColors = when (variant) {
    // The two branches differ only in container colors. Each sets the container for the focused,
    // unfocused, disabled and error states, so the background does not change with state.
    DsTextFieldVariant.Default -> {
        // Colors not passed here, such as label and placeholder colors, keep the
        // OutlinedTextFieldDefaults values.
        OutlinedTextFieldDefaults.colors(
            focusedBorderColor = DS.blue600,
            unfocusedBorderColor = DS.border(isDark),
            focusedContainerColor = DS.surface(isDark),
            unfocusedContainerColor = DS.surface(isDark),
            disabledContainerColor = DS.surface(isDark),
            errorBorderColor = DS.red600,
            errorContainerColor = DS.surface(isDark),
            cursorColor = DS.blue600,
            focusedTextColor = DS.textPrimary(isDark),
            unfocusedTextColor = DS.textPrimary(isDark),
            disabledTextColor = DS.textPrimary(isDark).copy(alpha = 0.38f),
        )
    }

    DsTextFieldVariant.Threshold -> {
        OutlinedTextFieldDefaults.colors(
            focusedBorderColor = DS.blue600,
            unfocusedBorderColor = DS.border(isDark),
            focusedContainerColor = violationThresholdFieldBackground(isDark),
            unfocusedContainerColor = violationThresholdFieldBackground(isDark),
            disabledContainerColor = violationThresholdFieldBackground(isDark),
            errorContainerColor = violationThresholdFieldBackground(isDark),
            cursorColor = DS.blue600,
            focusedTextColor = DS.textPrimary(isDark),
            unfocusedTextColor = DS.textPrimary(isDark),
            disabledTextColor = DS.textPrimary(isDark).copy(alpha = 0.38f),
            errorBorderColor = DS.red600,
        )
    }
}

/**
 * Kept only as a delegate; ReplaceWith lets the IDE rewrite calls to the variant form, which
 * yields identical colors.
 */
@Deprecated(
    "Use dsTextFieldColors(isDark, DsTextFieldVariant.Threshold)",
    ReplaceWith("dsTextFieldColors(isDark, DsTextFieldVariant.Threshold)"),
)
@Composable
fun violationThresholdFieldColors(isDark: Boolean): TextFieldColors =
    dsTextFieldColors(isDark, DsTextFieldVariant.Threshold)

/**
 * Trims text from the end until byteLength fits within maxBytes. Because byteLength is passed in,
 * the limit can be counted in whatever encoding the caller measures.
 */
private fun clampToEncodedByteLimit(
    text: String,
    maxBytes: Int,
    byteLength: (String) -> Int,
): String {
    // Text already within the limit is returned unchanged after a single length call.
    if (byteLength(text) <= maxBytes) return text
    var s = text
    // Removes one char per step and measures the whole string again each time, so cutting n chars
    // costs n calls of byteLength. With UTF-8, "abé" is 4 bytes; with maxBytes 3 the é is dropped
    // and "ab" (2 bytes) is returned. With the default UTF-8 length and maxBytes of zero or less,
    // the result is empty.
    while (s.isNotEmpty() && byteLength(s) > maxBytes) s = s.dropLast(1)
    // If the loop stopped right after removing the low half of a surrogate pair, the high half
    // left behind is dropped too, so no half pair reaches onValueChange.
    if (s.isNotEmpty() && s.last().isHighSurrogate()) s = s.dropLast(1)
    return s
}

/**
 * Поле с лейблом. Опционально ограничение длины в байтах ([encodedByteLength], по умолчанию UTF-8).
 * [enforceMaxOnInput] — если true и задан [maxEncodedBytes], при вводе текст обрезается до лимита; иначе только красная строка при переборе.
 * [singleLine] не используется: поле всегда однострочное.
 */
@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    maxEncodedBytes: Int? = null,
    encodedByteLength: (String) -> Int = { it.encodeToByteArray().size },
    enforceMaxOnInput: Boolean = false,
) {
    // Computed from the value passed in on each recomposition. It therefore also turns true for a
    // value set from outside that already exceeds the limit, even while enforceMaxOnInput trims
    // typed input.
    val overLimit =
        maxEncodedBytes != null && encodedByteLength(value) > maxEncodedBytes
    val handleChange: (String) -> Unit = when {
        // Wraps onValueChange so each edit is clamped before it reaches the caller. The wrapper is
        // remembered and rebuilt only when the callback, the limit or the length function changes.
        // Pasting "abcdef" with maxEncodedBytes 4 delivers "abcd".
        maxEncodedBytes != null && enforceMaxOnInput -> remember(onValueChange, maxEncodedBytes, encodedByteLength) {
            { new: String -> onValueChange(clampToEncodedByteLimit(new, maxEncodedBytes, encodedByteLength)) }
        }
        else -> onValueChange
    }
    Column(modifier) {
        // The label is a separate Text above the field and is not passed to
        // DsCompactOutlinedField, so the field's hint comes from the placeholder alone.
        Text(
            label,
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // The field still forces 12 sp size and 16 sp line height on the bodySmall style passed
        // here. isError ties the red border to the byte limit.
        DsCompactOutlinedField(
            value = value,
            onValueChange = handleChange,
            isDark = isDark,
            placeholder = placeholder,
            enabled = true,
            isError = overLimit,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodySmall,
        )
        // The red message under the field shows only while overLimit holds, together with the red
        // border.
        if (overLimit) {
            Text(
                t(TrKey.COMMON_CHAR_LIMIT_EXCEEDED),
                color = DS.red600,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
