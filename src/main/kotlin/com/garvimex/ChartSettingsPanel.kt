/*
 * Draws a scrollable side panel that edits a ChartState in place. For each channel it shows a
 * visibility checkbox, a colour swatch, Y-scale text fields and optional threshold fields, and
 * after the channels it shows the cursor, smoothing, text-size and grid settings. Every control
 * writes straight into the state object, so any chart reading that state picks up the change on
 * the next composition, and no callback to the caller is involved. PanelCheck and PanelStepper are
 * row helpers whose current value is owned by the caller. The stepper clamps every step, so a
 * value it produces never leaves its range.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.theme.AppDivider
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.Radius
import com.garvimex.theme.SectionTitle

/** Боковая панель графика: каналы (видимость, цвет, шкала Y, пороги) и общие настройки отображения. */
@Composable
fun ChartSettingsPanel(state: ChartState, modifier: Modifier = Modifier, isDark: Boolean) {
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionTitle(t(TrKey.REPORT_CHANNELS), isDark)
        // One block is composed per channel, in list order, and every block ends with a divider,
        // the last one included.
        state.channelSettings.forEach { cs ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Unchecking sets cs.visible, and the split layout in ChartsScreenMainCard filters
                // its rows by this flag, so a hidden channel loses its row there.
                DsCheckbox(cs.visible, { cs.visible = it }, Modifier.size(18.dp), isDark = isDark)
                // A click steps to the next palette colour and stores it under the channel's key.
                Box(
                    Modifier.size(14.dp).background(cs.color, Radius.chipShape).clickable {
                        cs.color = ChartChannelColors.presetCycle(cs.color)
                        // The colour is stored only after it has been assigned to cs, so the
                        // stored value is always the one being drawn.
                        ChartDisplayPrefs.persistChannelColor(ChartChannelColors.keyForSettings(cs), cs.color)
                    },
                )
                Text(cs.name, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The three fields keep raw text exactly as typed. Nothing here parses or
                // validates it, so empty or non-numeric input is stored as is.
                DsCompactOutlinedField(cs.yMinText, { cs.yMinText = it }, isDark, Modifier.weight(1f), label = t(TrKey.COMMON_MIN))
                DsCompactOutlinedField(cs.yMaxText, { cs.yMaxText = it }, isDark, Modifier.weight(1f), label = t(TrKey.COMMON_MAX))
                DsCompactOutlinedField(cs.yStepText, { cs.yStepText = it }, isDark, Modifier.weight(1f), label = t(TrKey.INSTR_STEP))
            }
            PanelCheck(t(TrKey.HAZARD_THRESHOLDS_TITLE), cs.thresholdsOn, isDark) { cs.thresholdsOn = it }
            // The threshold fields are composed only while thresholdsOn is true, but their text
            // stays in cs, so switching thresholds back on shows the earlier values again.
            if (cs.thresholdsOn) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    DsCompactOutlinedField(cs.threshMinText, { cs.threshMinText = it }, isDark, Modifier.weight(1f), label = t(TrKey.CHART_THRESH_LABEL_LOW), variant = DsTextFieldVariant.Threshold)
                    DsCompactOutlinedField(cs.threshMaxText, { cs.threshMaxText = it }, isDark, Modifier.weight(1f), label = t(TrKey.CHART_THRESH_LABEL_HIGH), variant = DsTextFieldVariant.Threshold)
                }
                PanelCheck(t(TrKey.CHART_THRESH_FIT_Y_SCALE), cs.thresholdsFitYScale, isDark) { cs.thresholdsFitYScale = it }
            }
            AppDivider(isDark)
        }
        // These settings sit on the master state rather than on a channel. In split mode a
        // LaunchedEffect in ChartsScreenMainCard copies them to every per-channel chart state.
        PanelCheck(t(TrKey.CHART_CURSOR), state.showCursor, isDark) { state.showCursor = it }
        PanelCheck(t(TrKey.CHART_CURSOR_SNAP), state.cursorSnapToPoint, isDark) { state.cursorSnapToPoint = it }
        PanelCheck(t(TrKey.CHART_SMOOTHING), state.smoothCurves, isDark) { state.smoothCurves = it }
        SectionTitle(t(TrKey.CHART_READABILITY), isDark)
        // Limits match those ChartDisplayPrefs keeps: text 9..18 sp, grid 3..14 lines.
        PanelStepper(t(TrKey.CHART_AXIS_FONT_SIZE), state.axisTextSizeSp.toInt(), 9..18, isDark) { state.axisTextSizeSp = it.toFloat() }
        PanelStepper(t(TrKey.CHART_CURSOR_TOOLTIP_SIZE), state.cursorTextSizeSp.toInt(), 9..18, isDark) { state.cursorTextSizeSp = it.toFloat() }
        SectionTitle(t(TrKey.CHART_GRID_TITLE), isDark)
        // Both grid steppers use the same 3..14 range and write whole line counts with no
        // conversion.
        PanelStepper(t(TrKey.CHART_GRID_LINES_X), state.xGridLines, 3..14, isDark) { state.xGridLines = it }
        PanelStepper(t(TrKey.CHART_GRID_LINES_Y), state.yGridLines, 3..14, isDark) { state.yGridLines = it }
    }
}

/**
 * Draws a checkbox and its label in one row. The checked value comes from the caller, and onChange
 * receives the new value.
 */
@Composable
private fun PanelCheck(label: String, checked: Boolean, isDark: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DsCheckbox(checked, onChange, Modifier.size(18.dp), isDark = isDark)
        Text(label, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The label and the button row are emitted as two separate children of the caller's Column, so
 * that Column's spacing applies between them. Each button passes value ± 1 through coerceIn. For
 * example, + at 18 in 9..18 gives 19, which is clamped to 18, so onChange is still called with an
 * unchanged value. A value already outside the range, such as 20, jumps to 18 on −.
 */
@Composable
private fun PanelStepper(label: String, value: Int, range: IntRange, isDark: Boolean, onChange: (Int) -> Unit) {
    Text(label, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        CompactSecondaryButton("−", { onChange((value - 1).coerceIn(range)) }, isDark)
        Text("$value", color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
        CompactSecondaryButton("+", { onChange((value + 1).coerceIn(range)) }, isDark)
    }
}
