package com.garvimex.ui.report

import androidx.compose.ui.graphics.Color
import com.garvimex.device.DeviceChannel
import com.garvimex.theme.ChartChannelColors

/**
 * Цвет линий канала на холсте диаграммы в отчёте (палитра или цвет канала из [DeviceChannel]).
 */
internal fun reportChartChannelColor(ch: DeviceChannel, rawChannelIndex: Int): Color =
    ChartChannelColors.resolveForDeviceChannel(rawChannelIndex, ch)

/**
 * «Пунктир» разрыва — лёгкая прозрачность того же цвета, что и сегменты этого канала.
 */
internal fun reportChartGapDashColor(channelColor: Color, isDark: Boolean): Color = channelColor.copy(
    alpha = if (isDark) {
        // The dark theme keeps more opacity (0.78) than the light one (0.68). Only alpha changes,
        // so the dash keeps the channel's own hue.
        0.78f
    } else {
        0.68f
    },
)
