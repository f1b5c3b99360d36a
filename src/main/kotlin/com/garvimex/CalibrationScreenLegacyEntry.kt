package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius

/** Калибровка 2PT / K / P подключённого прибора; итог записи — в окне сообщения. */
@Composable
fun CalibrationScreenLegacy() {
    // Every DS color call below takes this dark-theme flag, so the panel and dialog switch
    // palettes together.
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    // An empty message means no dialog.
    val message = remember { mutableStateOf("") }
    // The vertical scroll keeps tall panel content reachable instead of clipping it.
    Box(
        Modifier.fillMaxSize().background(DS.bg(isDark)).verticalScroll(rememberScrollState())
    ) {
        // The panel gets the same state the dialog reads, so any non-empty string it writes opens
        // the dialog on the next recomposition.
        CalibrationPanel(isDark = isDark, appLang = appLang, message = message)
    }
    if (message.value.isNotEmpty()) {
        // Dismissing resets the text to empty, which drops the Dialog from composition.
        Dialog(onDismissRequest = { message.value = "" }) {
            Surface(shape = Radius.panelShape, color = DS.surface(isDark)) {
                MessageBlock(isDark, appLang, message)
            }
        }
    }
}

/**
 * Wraps the content in a raised surface with the same shape as the dialog and passes the message
 * state straight through.
 */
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
