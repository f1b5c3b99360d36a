/*
 * Holds the editable chart settings of one channel as Compose snapshot state, so UI that reads
 * these properties is recomposed when they change. Each public var reads and writes its own
 * private mutableStateOf holder. The range and threshold fields keep the raw text typed by the
 * user. The read-only Double properties parse that text again on every access instead of caching
 * it.
 */
package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/**
 * Состояние панели настроек графика для одного канала.
 */
@Stable
class ChannelChartSettings(
    color: Color,
    val name: String,
    val unit: String,
    /** Исходный индекс канала устройства (по умолчанию -1). */
    val deviceRawChannelIndex: Int = -1,
    /** Индекс серии данных; по умолчанию — [deviceRawChannelIndex], если он неотрицателен, иначе 0. */
    val dataSeriesIndex: Int = if (deviceRawChannelIndex >= 0) deviceRawChannelIndex else 0,
    val chartShortName: String? = null,
) {
    private val colorState = mutableStateOf(color)
    private val visibleState = mutableStateOf(true)
    /**
     * Falls back to name only when chartShortName is null; an empty short name is still used.
     */
    val plotChannelName: String get() = chartShortName ?: name
    /**
     * All text fields start empty, so every parsed value starts as null until the user types a
     * number.
     */
    private val yMinTextState = mutableStateOf("")
    private val yMaxTextState = mutableStateOf("")
    private val yStepTextState = mutableStateOf("")
    private val threshMinTextState = mutableStateOf("")
    private val threshMaxTextState = mutableStateOf("")
    private val thresholdsOnState = mutableStateOf(false)
    /** Подгонять шкалу Y под пороги. */
    private val thresholdsFitYScaleState = mutableStateOf(false)

    var color: Color
        get() = colorState.value
        set(value) { colorState.value = value }

    var visible: Boolean
        get() = visibleState.value
        set(value) { visibleState.value = value }

    var yMinText: String
        get() = yMinTextState.value
        set(value) { yMinTextState.value = value }

    var yMaxText: String
        get() = yMaxTextState.value
        set(value) { yMaxTextState.value = value }

    var yStepText: String
        get() = yStepTextState.value
        set(value) { yStepTextState.value = value }

    var threshMinText: String
        get() = threshMinTextState.value
        set(value) { threshMinTextState.value = value }

    var threshMaxText: String
        get() = threshMaxTextState.value
        set(value) { threshMaxTextState.value = value }

    var thresholdsOn: Boolean
        get() = thresholdsOnState.value
        set(value) { thresholdsOnState.value = value }

    var thresholdsFitYScale: Boolean
        get() = thresholdsFitYScaleState.value
        set(value) { thresholdsFitYScaleState.value = value }

    /** Разбор числа с допуском запятой в качестве десятичного разделителя. */
    private fun parseDecimal(text: String): Double? =
        text.trim().replace(',', '.').toDoubleOrNull()

    /**
     * Example: "1,5" and " 1.5 " both give 1.5, while empty or non-numeric text gives null.
     */
    val yMin: Double? get() = parseDecimal(yMinText)
    val yMax: Double? get() = parseDecimal(yMaxText)
    /**
     * Zero, negative or unparseable step text all give null, so "-1" and "0" are treated the same
     * as an empty field.
     */
    val yStep: Double? get() = parseDecimal(yStepText)?.takeIf { it > 0.0 }
    val threshMin: Double? get() = parseDecimal(threshMinText)
    val threshMax: Double? get() = parseDecimal(threshMaxText)
}
