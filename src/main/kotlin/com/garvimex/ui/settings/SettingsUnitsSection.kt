/*
 * Edits four display settings with single-choice chip rows: temperature, an hPa pressure unit, a
 * kgf pressure unit and the number of decimals. Each row reads one local state to decide which
 * chip is selected and writes that state on click, which triggers recomposition of this section.
 * The apply button is the only path from these states to DisplayUnitsPrefs, and it shows no status
 * message, unlike the date section. Rows with many chips scroll sideways, each with its own
 * remembered scroll state.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SettingsToggleChip

// Units section of the settings screen: temperature, pressure and decimal-precision choices.
// Selections are kept locally and only written to DisplayUnitsPrefs by the apply button.
@Composable
internal fun ColumnScope.SettingsUnitsSection(isDark: Boolean) {
    // These states use plain remember with no key, so prefs are read once when the section enters
    // composition. Later changes made elsewhere are not picked up, and unapplied choices are
    // dropped when the section leaves composition.
    var tempUnit by remember { mutableStateOf(DisplayUnitsPrefs.temperatureUnit()) }
    // The hPa and kgf units are separate states, so picking a unit in one pressure row never
    // changes the other.
    var pHpa by remember { mutableStateOf(DisplayUnitsPrefs.pressureHpaUnit()) }
    var pKgf by remember { mutableStateOf(DisplayUnitsPrefs.pressureKgfUnit()) }
    // The decimals state is a plain Int, so any stored value is kept as it is until a chip is
    // tapped.
    var valueDecimals by remember { mutableStateOf(DisplayUnitsPrefs.valueDecimals()) }
    // Each scrolling row keeps its own scroll state, so scrolling the hPa row does not move the
    // kgf row.
    val hpaScroll = rememberScrollState()
    val kgfScroll = rememberScrollState()

    // Headers use white text in dark mode and DS.textPrimaryLight otherwise, the same as the other
    // headers in this section.
    Text(
        t(TrKey.SETTINGS_UNITS_TEMP),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Medium,
        color = if (isDark) Color.White else DS.textPrimaryLight
    )
    Spacer(Modifier.height(6.dp))
    // The temperature row has only two chips, so it is neither scrollable nor stretched to full
    // width.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Selection is worked out by comparing each chip with the current state, so the chips act
        // as single choice. Tapping a chip replaces the value and never clears it.
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_TEMP_C),
            tempUnit == TemperatureDisplayUnit.CELSIUS,
            { tempUnit = TemperatureDisplayUnit.CELSIUS },
            isDark
        )
        // The Fahrenheit chip mirrors the Celsius one; exactly one is selected whenever tempUnit
        // holds one of these two constants.
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_TEMP_F),
            tempUnit == TemperatureDisplayUnit.FAHRENHEIT,
            { tempUnit = TemperatureDisplayUnit.FAHRENHEIT },
            isDark
        )
    }
    // 12 dp separates the groups, more than the 6 dp between a header and its chips.
    Spacer(Modifier.height(12.dp))
    Text(
        t(TrKey.SETTINGS_UNITS_PRESS_HPA),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Medium,
        color = if (isDark) Color.White else DS.textPrimaryLight
    )
    Spacer(Modifier.height(6.dp))
    // The hPa row has three chips and the kgf row has four. They scroll sideways instead of
    // wrapping when they are wider than the screen.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(hpaScroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each chip's click lambda is written inline without remember, so it is rebuilt on every
        // recomposition of this section.
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_PRESS_HPA_HPA),
            pHpa == PressureHpaDisplayUnit.HPA,
            { pHpa = PressureHpaDisplayUnit.HPA },
            isDark
        )
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_PRESS_HPA_KPA),
            pHpa == PressureHpaDisplayUnit.KPA,
            { pHpa = PressureHpaDisplayUnit.KPA },
            isDark
        )
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_PRESS_HPA_MMHG),
            pHpa == PressureHpaDisplayUnit.MMHG,
            { pHpa = PressureHpaDisplayUnit.MMHG },
            isDark
        )
    }
    Spacer(Modifier.height(12.dp))
    Text(
        t(TrKey.SETTINGS_UNITS_PRESS_KGF),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Medium,
        color = if (isDark) Color.White else DS.textPrimaryLight
    )
    Spacer(Modifier.height(6.dp))
    // Same layout as the hPa row but bound to kgfScroll. This row, with four chips, is the one
    // most likely to need scrolling.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(kgfScroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The chip with the NATIVE label key sets KGF_PER_CM2; its visible text comes from the
        // translation, not from the enum.
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_PRESS_KGF_NATIVE),
            pKgf == PressureKgfDisplayUnit.KGF_PER_CM2,
            { pKgf = PressureKgfDisplayUnit.KGF_PER_CM2 },
            isDark
        )
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_PRESS_KGF_MPA),
            pKgf == PressureKgfDisplayUnit.MPA,
            { pKgf = PressureKgfDisplayUnit.MPA },
            isDark
        )
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_PRESS_KGF_BAR),
            pKgf == PressureKgfDisplayUnit.BAR,
            { pKgf = PressureKgfDisplayUnit.BAR },
            isDark
        )
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_PRESS_KGF_PSI),
            pKgf == PressureKgfDisplayUnit.PSI,
            { pKgf = PressureKgfDisplayUnit.PSI },
            isDark
        )
    }
    // The precision group gets 14 dp above it, a little more than the 12 dp between the unit
    // groups.
    Spacer(Modifier.height(14.dp))
    Text(
        t(TrKey.SETTINGS_UNITS_VALUE_PRECISION),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Medium,
        color = if (isDark) Color.White else DS.textPrimaryLight
    )
    Spacer(Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only 1 and 2 are offered. If the stored value is anything else, neither chip shows as
        // selected until the user taps one, and apply then saves that choice.
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_DECIMAL_1),
            valueDecimals == 1,
            { valueDecimals = 1 },
            isDark
        )
        // Tapping the chip that is already selected assigns the same value again, which changes
        // nothing.
        SettingsToggleChip(
            t(TrKey.SETTINGS_UNITS_DECIMAL_2),
            valueDecimals == 2,
            { valueDecimals = 2 },
            isDark
        )
    }
    Spacer(Modifier.height(14.dp))
    // Arrangement.Start with no weight on the button keeps it at its natural width on the left
    // rather than spanning the row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The button gets no isDark and no enabled flag, so it can always be clicked, even when
        // nothing has changed.
        PrimaryButton(
            t(TrKey.SETTINGS_UNITS_APPLY),
            {
                // All four values are written on every press, including ones that did not change.
                // Nothing reaches DisplayUnitsPrefs before this, however many chips are tapped.
                DisplayUnitsPrefs.setTemperatureUnit(tempUnit)
                // The writes run in a fixed order. If one throws, the writes after it are not
                // made, and the local states still hold the chosen values.
                DisplayUnitsPrefs.setPressureHpaUnit(pHpa)
                DisplayUnitsPrefs.setPressureKgfUnit(pKgf)
                // After apply, the chips keep showing the local states, which now equal what was
                // just written.
                DisplayUnitsPrefs.setValueDecimals(valueDecimals)
            }
        )
    }
}
