package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/**
 * Семантические цвета осциллографа.
 */
object DsChartTheme {

    // Подложка области построения
    fun plotFill(isDark: Boolean): Color =
        if (isDark) DS.containerDark else Color(0xFFF8F9FA)

    // Минорная сетка
    fun gridMinor(isDark: Boolean): Color =
        if (isDark) Color(0xFF3F3F46) else Color(0xFFDDDDDD)

    // Тяжелые оси и рамка области построения
    fun axisHeavy(isDark: Boolean): Color =
        if (isDark) DS.textMutedDark else Color(0xFF444444)

    // Засечки на осях
    fun axisTick(isDark: Boolean): Color =
        if (isDark) DS.textMutedDark else Color(0xFF555555)

    // Курсор времени
    fun cursorTime(isDark: Boolean): Color =
        if (isDark) DS.textSubDark else Color(0xFF222222)

    // Границы сессий
    fun sessionBoundary(isDark: Boolean): Color =
        if (isDark) Color(0xFF71717A).copy(alpha = 0.55f)
        else Color(0xFF6B7280).copy(alpha = 0.5f)
}
