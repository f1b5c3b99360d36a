package com.garvimex

/**
 * Подготовленный диапазон оси Y для канала.
 */
internal data class ChartChannelPlotPrep(
    val hasFiniteRange: Boolean,
    val yMin: Double,
    val yMax: Double,
)
