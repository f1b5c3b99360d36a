package com.garvimex.reports

/**
 * Фильтр по диапазону значений канала.
 * Значения хранятся как строки (user input), парсятся при применении.
 */
data class ChannelFilter(
    val enabled: Boolean = false,
    val maxStr: String = "",
    val minStr: String = "",
) {
    /**
     * Accepts a comma decimal separator, so " 1,5 " gives 1.5; blank or invalid text gives null.
     */
    val maxValue: Double? get() = maxStr.trim().replace(',', '.').toDoubleOrNull()
    val minValue: Double? get() = minStr.trim().replace(',', '.').toDoubleOrNull()
}
