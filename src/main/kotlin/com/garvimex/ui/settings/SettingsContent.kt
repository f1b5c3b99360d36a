/*
 * Renders the date and time format controls against state holders and a language owned by the
 * caller, so edits survive recomposition of this section. The switch and both pattern fields write
 * into those holders through the small handlers in this package and touch no prefs. Only the Apply
 * and Default buttons reach DateFormatPrefs, through saveDateFormat and resetDateFormat. Both then
 * put a saved message into dateFormatStatus, which the block at the bottom shows.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.LabeledField
import com.garvimex.theme.DsSwitch
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.time.Instant

// Lays out the date section of the settings form: its switch, pattern fields, example line
// and the action buttons.
@Composable
internal fun ColumnScope.settingsContent(
    isDark: Boolean,
    dateUseSystem: MutableState<Boolean>,
    dateTimePattern: MutableState<String>,
    datePattern: MutableState<String>,
    appLang: AppLanguage,
    dateFormatStatus: MutableState<String>
) {
    // Секция: Форматы даты и времени
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {

        // Switch системные форматы
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight makes the labels take the leftover width, so the switch stays at the right
            // edge even when a long translation wraps.
            Column(modifier = Modifier.weight(1f)) {
                // The title switches between white and DS.textPrimaryLight on isDark, while the
                // hint below uses DS.textMuted for both themes.
                Text(t(TrKey.SETTINGS_DATE_SYNC_OS), color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                Text(t(TrKey.SETTINGS_DATE_SYNC_HINT), color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            }
            // The lambda is built once and keeps the state holder passed on first composition;
            // later recompositions reuse it.
            DsSwitch(checked = dateUseSystem.value, onCheckedChange = remember { { v: Boolean -> dateUseSystemToggled(dateUseSystem, v) } }, isDark = isDark)
        }

        Spacer(Modifier.height(8.dp))

        // Поля паттернов
        LabeledField(label = t(TrKey.SETTINGS_DATE_PATTERN_DT), value = dateTimePattern.value, onValueChange = remember { { v: String -> dateTimePatternChanged(dateTimePattern, v) } }, isDark = isDark)
        // The pattern fields are shown and editable whatever the switch says; with the switch on,
        // saveDateFormat stores only the switch and leaves these values unsaved.
        Spacer(Modifier.height(6.dp))
        // Same wiring as the field above, but for the date-only pattern, so each field has its own
        // state holder and handler.
        LabeledField(label = t(TrKey.SETTINGS_DATE_PATTERN_D), value = datePattern.value, onValueChange = remember { { v: String -> datePatternChanged(datePattern, v) } }, isDark = isDark)

        // dateTimeString receives only the instant, not the pattern fields, so typing a pattern
        // does not by itself change the example.
        Spacer(Modifier.height(8.dp))
        // Instant.now() is read during composition, so the example time changes only when this
        // section recomposes, not on a timer.
        Text(t(TrKey.SETTINGS_DATE_EXAMPLE) + " " + dateTimeString(Instant.now()), color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
        // The token help is a fixed translated string and does not react to what is typed in the
        // fields.
        Text(t(TrKey.SETTINGS_DATE_TOKENS), color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)

        Spacer(Modifier.height(8.dp))
        // Both button handlers are rebuilt only when appLang changes; otherwise they keep the
        // state holders from the composition that built them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Применить паттерны
            PrimaryButton(text = t(TrKey.SETTINGS_APPLY), onClick = remember(appLang) { { saveDateFormat(appLang, dateUseSystem, dateTimePattern, datePattern, dateFormatStatus) } }, modifier = Modifier.weight(1f))
            
            // По умолчанию
            SecondaryButton(text = t(TrKey.SETTINGS_DEFAULT), onClick = remember(appLang) { { resetDateFormat(appLang, dateUseSystem, dateTimePattern, datePattern, dateFormatStatus) } }, modifier = Modifier.weight(1f), isDark = isDark)
        }

        // Blank or whitespace-only status hides both the spacer and the text, so no empty gap is
        // left under the buttons.
        if (dateFormatStatus.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            // The message is drawn in DS.green600 in both themes. Once save or reset sets it, it
            // stays until dateFormatStatus changes again, so a second press shows the same text.
            Text(dateFormatStatus.value, color = DS.green600, style = MaterialTheme.typography.labelSmall)
        }
    }
}
