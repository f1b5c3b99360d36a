/*
 * Holds the language chips and the plain functions behind the date format controls. The chips only
 * call the setLanguage callback, and their selected state comes from LocalAppLanguage, so a chip
 * lights up only once the caller has changed that local. The date handlers take the caller's
 * MutableState holders as arguments: the field and switch handlers just assign, while
 * saveDateFormat and resetDateFormat write DateFormatPrefs and set the status message in the
 * language passed in.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.DateFormatPrefs
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.SettingsToggleChip

// Language-selection rows and date-format handlers of the settings screen.

@Composable
internal fun ColumnScope.languageSettingsRows(
    isDark: Boolean,
    setLanguage: (AppLanguage) -> Unit
) {
    val uiLang = LocalAppLanguage.current
    Text(t(TrKey.SETTINGS_LANG_LABEL), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Keyed on setLanguage, so the chip receives the same lambda across recompositions instead
        // of a new click instance each time.
        val onRuClick = remember(setLanguage) { { setLanguage(AppLanguage.RU) } }
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_LANG_RU),
            selected = uiLang == AppLanguage.RU,
            onClick = onRuClick,
            isDark = isDark
        )
        val onEnClick = remember(setLanguage) { { setLanguage(AppLanguage.EN) } }
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_LANG_EN),
            selected = uiLang == AppLanguage.EN,
            onClick = onEnClick,
            isDark = isDark
        )
    }
}

/**
 * These handlers only change screen state; nothing reaches DateFormatPrefs until saveDateFormat or
 * resetDateFormat runs.
 */
internal fun dateUseSystemToggled(dateUseSystem: MutableState<Boolean>, value: Boolean) {
    dateUseSystem.value = value
}

internal fun dateTimePatternChanged(dateTimePattern: MutableState<String>, value: String) {
    dateTimePattern.value = value
}

internal fun datePatternChanged(datePattern: MutableState<String>, value: String) {
    datePattern.value = value
}

/**
 * Example: with the switch on and edited fields, only useSystem = true is stored and the old
 * patterns stay. With the switch off, all three values are stored exactly as typed, with no check
 * of the pattern text.
 */
internal fun saveDateFormat(
    appLang: AppLanguage,
    dateUseSystem: MutableState<Boolean>,
    dateTimePattern: MutableState<String>,
    datePattern: MutableState<String>,
    dateFormatStatus: MutableState<String>
) {
    // The switch value is written first and on every save, so turning it off and saving also turns
    // off the system format before the patterns are stored.
    DateFormatPrefs.setUseSystemFormat(dateUseSystem.value)
    // Patterns are stored only when the system format is off. With it on, previously stored
    // patterns are left untouched.
    if (!dateUseSystem.value) {
        DateFormatPrefs.setDateTimePattern(dateTimePattern.value)
        DateFormatPrefs.setDatePattern(datePattern.value)
    }
    // This is not composable, so the message comes from I18n with the passed appLang rather than
    // t().
    dateFormatStatus.value = I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED)
}

internal fun resetDateFormat(
    appLang: AppLanguage,
    dateUseSystem: MutableState<Boolean>,
    dateTimePattern: MutableState<String>,
    datePattern: MutableState<String>,
    dateFormatStatus: MutableState<String>
) {
    // Screen state is set first, then the same values are written to DateFormatPrefs, so the
    // fields and stored prefs match after a reset.
    dateUseSystem.value = false
    dateTimePattern.value = "dd.MM.yyyy HH:mm:ss"
    datePattern.value = "dd.MM.yyyy"
    // Unlike saveDateFormat, reset always writes the patterns, because it has just forced the
    // switch off.
    DateFormatPrefs.setUseSystemFormat(false)
    DateFormatPrefs.setDateTimePattern(dateTimePattern.value)
    DateFormatPrefs.setDatePattern(datePattern.value)
    // Reset reports with the same saved message as saveDateFormat, so the status line looks the
    // same after either button.
    dateFormatStatus.value = I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED)
}
