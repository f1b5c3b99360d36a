package com.garvimex.theme

import androidx.compose.ui.unit.dp

/**
 * Размеры и отступы.
 */
object Dimens {
    // шкала
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp

    // падинги
    val cardPadding = 20.dp
    val innerPadding = 16.dp
    val screenPadding = 16.dp
    val sectionGap = 8.dp

    // кнопки
    val buttonMinHeight = 40.dp
    val buttonCompactHeight = 32.dp

    // строка 44dp — пункты настроек
    val settingsRowHeight = 44.dp
    val settingsRowPaddingH = 10.dp

    // текстовые поля
    val compactFieldHeight = 44.dp
    /**
     * Compact fields share settingsRowHeight's 44dp; the labeled variant adds 8dp, giving 52.
     */
    val compactFieldHeightLabeled = 52.dp
}
