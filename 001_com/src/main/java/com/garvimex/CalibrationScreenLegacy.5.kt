package com.garvimex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvimex.common.AppLanguage
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.Radius

@Composable
private fun CalibrationPanel(
    isDark: Boolean,
    appLang: com.garvimex.common.AppLanguage,
    message: MutableState<String>
) {
    Surface(
        shape = Radius.panelShape,
        color = DS.surface(isDark),
        tonalElevation = 6.dp
    ) {
        CalibrationPanelContent(isDark = isDark, appLang = appLang, message = message)
    }
}

/**
 * The caller owns the expanded state, so the box and this content share it.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.ModeDropdownContent(
    mode: AdjMode,
    appLang: AppLanguage,
    isDark: Boolean,
    expanded: androidx.compose.runtime.MutableState<Boolean>,
    onModeChange: (AdjMode) -> Unit
) {
    // Read-only field that only anchors the menu, so typed input is ignored. PrimaryNotEditable
    // makes a tap toggle the menu. Any mode other than AUTO shows the manual label.
    DsCompactOutlinedField(
        value = if (mode == AdjMode.AUTO) {
            I18n.string(appLang, TrKey.CALIB_MODE_AUTO)
        } else {
            I18n.string(appLang, TrKey.CALIB_MODE_MANUAL)
        },
        onValueChange = {},
        readOnly = true,
        isDark = isDark,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
    )
    // Dismissing by tapping outside only closes the menu and leaves the mode unchanged.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // The menu is closed before the choice is reported. Picking the current mode still calls
        // onModeChange.
        DropdownMenuItem(
            text = { Text(I18n.string(appLang, TrKey.CALIB_MODE_AUTO)) },
            onClick = { expanded.value = false; onModeChange(AdjMode.AUTO) }
        )
        DropdownMenuItem(
            text = { Text(I18n.string(appLang, TrKey.CALIB_MODE_MANUAL)) },
            onClick = { expanded.value = false; onModeChange(AdjMode.MANUAL) }
        )
    }
}
