/*
 * Saves chart display options and per-channel settings in the multiplatform Settings store, and
 * each getter opens a new Settings() and reads the value on every call. applyTo copies the stored
 * values into a ChartState, and persist writes that state back. Text sizes and grid counts are
 * clamped on both paths. colorRevision is a Compose int state that is raised on every colour
 * write.
 */
package com.garvimex.common

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import com.garvimex.ChannelChartSettings
import com.garvimex.ChartState
import com.garvimex.theme.ChartChannelColors
import com.russhwolf.settings.Settings

object ChartDisplayPrefs {
    /** Увеличивается при изменении цвета канала. */
    val colorRevision: MutableIntState = mutableIntStateOf(0)

    private const val KEY_SHOW_CURSOR = "chart.display.showCursor"
    private const val KEY_CURSOR_SNAP = "chart.display.cursorSnapToPoint"
    private const val KEY_SMOOTH_CURVES = "chart.display.smoothCurves"
    private const val KEY_AXIS_TEXT_SP = "chart.display.axisTextSizeSp"
    private const val KEY_CURSOR_TEXT_SP = "chart.display.cursorTextSizeSp"
    private const val KEY_X_GRID = "chart.display.xGridLines"
    private const val KEY_Y_GRID = "chart.display.yGridLines"
    /**
     * Channel keys add a cleaned channel name or settings key to these prefixes, and the field
     * prefix also adds the field name and a dot.
     */
    private const val KEY_CHANNEL_VISIBLE_PREFIX = "chart.display.ch.visible."
    private const val KEY_CHANNEL_COLOR_PREFIX = "chart.display.ch.color."
    private const val KEY_CHANNEL_FIELD_PREFIX = "chart.display.ch."

    /**
     * These are inclusive coerceIn bounds, so a stored 2 grid lines reads as 3 and a text size of
     * 25 reads as 18.
     */
    private const val GRID_MIN = 3
    private const val GRID_MAX = 14
    private const val AXIS_TEXT_MIN = 9
    private const val AXIS_TEXT_MAX = 18

    /**
     * These defaults apply when a key is absent, whatever the ChartState holds.
     */
    fun showCursor(): Boolean = Settings().getBoolean(KEY_SHOW_CURSOR, true)
    fun cursorSnapToPoint(): Boolean = Settings().getBoolean(KEY_CURSOR_SNAP, true)
    fun smoothCurves(): Boolean = Settings().getBoolean(KEY_SMOOTH_CURVES, false)
    fun axisTextSizeSp(): Float = Settings().getFloat(KEY_AXIS_TEXT_SP, 10f).coerceIn(AXIS_TEXT_MIN.toFloat(), AXIS_TEXT_MAX.toFloat())
    fun cursorTextSizeSp(): Float = Settings().getFloat(KEY_CURSOR_TEXT_SP, 10f).coerceIn(AXIS_TEXT_MIN.toFloat(), AXIS_TEXT_MAX.toFloat())
    fun xGridLines(): Int = Settings().getInt(KEY_X_GRID, 6).coerceIn(GRID_MIN, GRID_MAX)
    fun yGridLines(): Int = Settings().getInt(KEY_Y_GRID, 6).coerceIn(GRID_MIN, GRID_MAX)

    /**
     * Any character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
     * so "Ch 1/A" gives "chart.display.ch.visible.Ch_1_A" and names that differ only in such
     * characters share one key.
     */
    private fun channelVisibleKey(plotChannelName: String): String =
        KEY_CHANNEL_VISIBLE_PREFIX + plotChannelName.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun channelColorKey(key: String): String =
        KEY_CHANNEL_COLOR_PREFIX + key.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** Шкала Y и пороги канала, хранятся по ключу канала [ChartChannelColors.keyForSettings]. */
    private fun channelTextFields(ch: ChannelChartSettings) =
        listOf(ch::yMinText, ch::yMaxText, ch::yStepText, ch::threshMinText, ch::threshMaxText)

    /**
     * For the field yMinText this yields "chart.display.ch.yMinText." followed by the cleaned
     * settings key.
     */
    private fun channelFieldKey(ch: ChannelChartSettings, field: String): String =
        "$KEY_CHANNEL_FIELD_PREFIX$field." + ChartChannelColors.keyForSettings(ch).replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun channelVisible(plotChannelName: String, defaultVisible: Boolean = true): Boolean =
        Settings().getBoolean(channelVisibleKey(plotChannelName), defaultVisible)

    fun channelColor(key: String, default: Color): Color {
        // -1 означает, что цвет не сохранён
        val stored = Settings().getLong(channelColorKey(key), -1L)
        // The stored Long is read back as the packed ULong colour value that persistChannelColor
        // wrote.
        return if (stored != -1L) Color(stored.toULong()) else default
    }

    fun persistChannelColor(key: String, color: Color) {
        Settings().putLong(channelColorKey(key), color.value.toLong())
        // It is raised on each write even if the colour is unchanged, so persist raises it once
        // per channel.
        colorRevision.intValue++
    }

    fun applyTo(state: ChartState) {
        state.showCursor = showCursor()
        state.cursorSnapToPoint = cursorSnapToPoint()
        state.smoothCurves = smoothCurves()
        state.axisTextSizeSp = axisTextSizeSp()
        state.cursorTextSizeSp = cursorTextSizeSp()
        state.xGridLines = xGridLines()
        state.yGridLines = yGridLines()
        // Channel values fall back to the channel's current values, so a channel with nothing
        // stored keeps what it has.
        state.channelSettings.forEach { ch ->
            ch.visible = channelVisible(ch.plotChannelName, ch.visible)
            ch.color = channelColor(ChartChannelColors.keyForSettings(ch), ch.color)
            val settings = Settings()
            // The property reference's name, such as yMinText, picks the key, and its setter
            // stores the loaded string.
            channelTextFields(ch).forEach { f -> f.set(settings.getString(channelFieldKey(ch, f.name), f.get())) }
            ch.thresholdsOn = settings.getBoolean(channelFieldKey(ch, "thresholdsOn"), ch.thresholdsOn)
            ch.thresholdsFitYScale = settings.getBoolean(channelFieldKey(ch, "thresholdsFitYScale"), ch.thresholdsFitYScale)
        }
    }

    fun persist(state: ChartState) {
        val settings = Settings()
        settings.putBoolean(KEY_SHOW_CURSOR, state.showCursor)
        settings.putBoolean(KEY_CURSOR_SNAP, state.cursorSnapToPoint)
        settings.putBoolean(KEY_SMOOTH_CURVES, state.smoothCurves)
        settings.putFloat(KEY_AXIS_TEXT_SP, state.axisTextSizeSp.coerceIn(AXIS_TEXT_MIN.toFloat(), AXIS_TEXT_MAX.toFloat()))
        settings.putFloat(KEY_CURSOR_TEXT_SP, state.cursorTextSizeSp.coerceIn(AXIS_TEXT_MIN.toFloat(), AXIS_TEXT_MAX.toFloat()))
        settings.putInt(KEY_X_GRID, state.xGridLines.coerceIn(GRID_MIN, GRID_MAX))
        settings.putInt(KEY_Y_GRID, state.yGridLines.coerceIn(GRID_MIN, GRID_MAX))
        // This uses the same keys that applyTo reads, though visibility is keyed by
        // plotChannelName and the other fields by keyForSettings.
        state.channelSettings.forEach { ch ->
            settings.putBoolean(channelVisibleKey(ch.plotChannelName), ch.visible)
            channelTextFields(ch).forEach { f -> settings.putString(channelFieldKey(ch, f.name), f.get()) }
            settings.putBoolean(channelFieldKey(ch, "thresholdsOn"), ch.thresholdsOn)
            settings.putBoolean(channelFieldKey(ch, "thresholdsFitYScale"), ch.thresholdsFitYScale)
            // The colour is written last through persistChannelColor, which opens its own
            // Settings.
            persistChannelColor(ChartChannelColors.keyForSettings(ch), ch.color)
        }
    }
}
