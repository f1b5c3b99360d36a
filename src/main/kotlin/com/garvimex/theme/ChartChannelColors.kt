/*
 * Gives chart channels stable colors: each channel gets a string key, a default color is derived
 * from its short name, type or palette position, and ChartDisplayPrefs.channelColor returns the
 * color stored under that key or, failing that, the default. The settings helpers use the same
 * keys, either writing stored colors into existing ChannelChartSettings in place or building new
 * settings objects. The merge also keeps each channel's visibility from the previous list.
 */
package com.garvimex.theme

import androidx.compose.ui.graphics.Color
import com.garvimex.ChannelChartSettings
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.device.DeviceChannel

/**
 * Стабильные цвета каналов графика с сохранением по ключу канала.
 */
object ChartChannelColors {

    /** Циклический набор из палитры [DS]. */
    val presetCyclePalette: List<Color> = DS.channelColors

    /**
     * For example, rawIndex 2 gives "ch:raw:2".
     */
    fun keyRaw(rawIndex: Int): String = "ch:raw:$rawIndex"

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * "T, °C" gives "ch:name:T___C".
     */
    fun keyPlotName(plotChannelName: String): String =
        "ch:name:" + plotChannelName.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * The order of checks matters: any non-negative raw index wins even for AH or Td. The plot
     * name is used only when the index is negative and the short name is neither AH nor Td, so two
     * such channels with the same plot name share one stored color.
     */
    fun keyForSettings(settings: ChannelChartSettings): String =
        when {
            settings.deviceRawChannelIndex >= 0 -> keyRaw(settings.deviceRawChannelIndex)
            settings.chartShortName.equals("AH", true) -> KEY_DERIVED_AH
            settings.chartShortName.equals("Td", true) -> KEY_DERIVED_TD
            else -> keyPlotName(settings.plotChannelName)
        }

    fun defaultColorForChannel(
        channelType: DeviceChannel.Type?,
        paletteIndex: Int,
        chartShortName: String? = null
    ): Color {
        // A null name becomes empty and matches no case, so the channel type decides; short-name
        // matches ignore case and outer spaces.
        val shortName = chartShortName?.trim().orEmpty()
        return when {
            shortName.equals("Td", true) -> DS.channelColorDerivedTd
            shortName.equals("AH", true) -> DS.channelColorDerivedAh
            // Fixed indices 0, 1 and 3 need a palette of at least four colors.
            shortName.equals("P", true) -> DS.channelColors[3]
            shortName.equals("RH", true) -> DS.channelColors[1]
            shortName.equals("T", true) -> DS.channelColors[0]
            // The modulo branch expects a non-negative paletteIndex; with six colors, index 7
            // picks color 1.
            channelType == DeviceChannel.Type.PRESSURE || channelType == DeviceChannel.Type.PRESSURE_KGF -> DS.channelColors[3]
            channelType == DeviceChannel.Type.WETNESS -> DS.channelColors[1]
            channelType == DeviceChannel.Type.TEMPERATURE -> DS.channelColors[0]
            else -> DS.channelColors[paletteIndex % DS.channelColors.size]
        }
    }

    /**
     * Any other kind gets palette color 4, or gray if the palette is shorter.
     */
    fun defaultDerivedColor(kind: String): Color = when (kind.lowercase()) {
        "ah" -> DS.channelColorDerivedAh
        "td" -> DS.channelColorDerivedTd
        else -> DS.channelColors.getOrElse(4) { Color.Gray }
    }

    fun resolve(
        key: String,
        channelType: DeviceChannel.Type? = null,
        paletteIndex: Int = 0,
        alias: String? = null,
        label: String? = null
    ): Color {
        // A non-null alias selects the derived color and ignores type, index and label.
        val fallback = when {
            alias != null -> defaultDerivedColor(alias)
            else -> defaultColorForChannel(channelType, paletteIndex, label)
        }
        return ChartDisplayPrefs.channelColor(key, fallback)
    }

    /**
     * rawIndex serves as both key and palette index, and the channel name acts as the short name.
     */
    fun resolveForDeviceChannel(
        rawIndex: Int,
        ch: DeviceChannel
    ): Color = resolveForChannel(rawIndex, ch.chType, rawIndex, ch.chName)

    fun resolveForChannel(
        rawIndex: Int,
        channelType: DeviceChannel.Type?,
        paletteIndex: Int,
        chartShortName: String? = null
    ): Color {
        // Unlike defaultColorForChannel, the name is not trimmed here, so " AH" stays a raw
        // channel.
        val derivedKind = when {
            chartShortName.equals("AH", true) -> "ah"
            chartShortName.equals("Td", true) -> "td"
            else -> null
        }
        // AH and Td share one fixed key, whatever raw index they arrive on.
        val key = when (derivedKind) {
            "ah" -> KEY_DERIVED_AH
            "td" -> KEY_DERIVED_TD
            else -> keyRaw(rawIndex)
        }
        return resolve(key, channelType, paletteIndex, derivedKind, chartShortName)
    }

    /**
     * Rounding adds 0.5, so red 0.5 becomes 128 and prints as "80".
     */
    fun toPlotlyHex(color: Color): String =
        String.format(
            "#%02x%02x%02x",
            (color.red * 255f + 0.5f).toInt().coerceIn(0, 255),
            (color.green * 255f + 0.5f).toInt().coerceIn(0, 255),
            (color.blue * 255f + 0.5f).toInt().coerceIn(0, 255)
        )

    /** Следующий цвет из [presetCyclePalette]. */
    fun presetCycle(current: Color): Color {
        val palette = presetCyclePalette
        if (palette.isEmpty()) return current
        val i = palette.indexOf(current)
        // A color not in the palette restarts at the first entry; the last entry wraps back to 0.
        val next = (if (i < 0) 0 else i + 1) % palette.size
        return palette[next]
    }

    /** Сохранённый цвет по ключу настроек, иначе текущий цвет настроек. */
    fun resolveForSettings(settings: ChannelChartSettings): Color {
        val key = keyForSettings(settings)
        // The settings' current color is only the fallback; a stored color replaces it.
        return ChartDisplayPrefs.channelColor(key, settings.color)
    }

    /**
     * Подставить сохранённые цвета в [ChannelChartSettings.color].
     */
    fun applyPersistedColors(settings: List<ChannelChartSettings>) {
        // Changes the given objects in place and returns nothing.
        settings.forEach { cs ->
            cs.color = resolveForSettings(cs)
        }
    }

    /**
     * Подставить сохранённый по ключу цвет в список от устройства; видимость берётся из предыдущего списка.
     */
    fun mergeSettingsColors(
        previous: List<ChannelChartSettings>?,
        incoming: List<ChannelChartSettings>
    ): List<ChannelChartSettings> =
        incoming.map { s0 ->
            val k = keyForSettings(s0)
            val c = ChartDisplayPrefs.channelColor(k, s0.color)
            // Matches by key, not by position; the first previous entry with an equal key wins.
            val prev = previous?.find { keyForSettings(it) == k }
            ChannelChartSettings(
                c,
                s0.name,
                s0.unit,
                s0.deviceRawChannelIndex,
                s0.dataSeriesIndex,
                s0.chartShortName
            ).apply {
                // With no previous match, the incoming visibility is kept.
                visible = prev?.visible ?: s0.visible
                color = c
            }
        }

    const val KEY_DERIVED_AH = "derived:ah"
    const val KEY_DERIVED_TD = "derived:td"
}
