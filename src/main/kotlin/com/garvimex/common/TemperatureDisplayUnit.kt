package com.garvimex.common

/**
 * Единицы отображения температуры.
 */
enum class TemperatureDisplayUnit {
    /**
     * Names are stored in settings. An unknown stored name reads as CELSIUS.
     */
    CELSIUS,
    FAHRENHEIT,
}
