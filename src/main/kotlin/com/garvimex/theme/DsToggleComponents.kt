/*
 * Wraps Material 3 Checkbox and Switch in design-system colours picked by a dark-mode flag. Each
 * control defaults that flag from LocalThemeIsDark, builds its colour set through dsCheckboxColors
 * or dsSwitchColors on every recomposition, and turns off minimum interactive size enforcement
 * around the Material control.
 */
package com.garvimex.theme

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Picks one of two fixed colours by isDark; dsCheckboxColors uses it as the unchecked outline.
 */
fun checkboxUncheckedStroke(isDark: Boolean): Color =
    if (isDark) Color(0xFFCBD5E1) else Color(0xFF6B7280)

@Composable
fun dsCheckboxColors(isDark: Boolean): CheckboxColors {
    val unchecked = checkboxUncheckedStroke(isDark)
    // Only checked, unchecked and checkmark colours are set; every other state keeps
    // CheckboxDefaults values.
    return CheckboxDefaults.colors(
        checkedColor = DS.blue600,
        uncheckedColor = unchecked,
        checkmarkColor = Color.White
    )
}

@Composable
fun dsSwitchColors(isDark: Boolean): SwitchColors {
    // One muted colour serves as unchecked thumb, border and icon; checked border and icon are
    // transparent, so only a white thumb on blue shows.
    val trackOffThickStroke = DS.textMuted(isDark)
    val borderOff = DS.border(isDark)
    return SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = DS.blue600,
        checkedBorderColor = Color.Transparent,
        checkedIconColor = Color.Transparent,
        uncheckedThumbColor = trackOffThickStroke,
        uncheckedTrackColor = borderOff,
        uncheckedBorderColor = trackOffThickStroke,
        uncheckedIconColor = trackOffThickStroke,
        disabledUncheckedThumbColor = trackOffThickStroke.copy(alpha = 0.38f),
        disabledUncheckedTrackColor = borderOff.copy(alpha = 0.38f),
        disabledUncheckedBorderColor = trackOffThickStroke.copy(alpha = 0.38f),
        disabledUncheckedIconColor = trackOffThickStroke.copy(alpha = 0.38f)
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DsCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isDark: Boolean = LocalThemeIsDark.current.value
) {
    // With enforcement off the checkbox keeps its own size instead of being padded to the minimum
    // touch target.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = modifier,
            enabled = enabled,
            colors = dsCheckboxColors(isDark)
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DsSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isDark: Boolean = LocalThemeIsDark.current.value
) {
    // Same sizing as DsCheckbox; a null onCheckedChange passes straight through to Switch.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = modifier,
            enabled = enabled,
            colors = dsSwitchColors(isDark)
        )
    }
}
