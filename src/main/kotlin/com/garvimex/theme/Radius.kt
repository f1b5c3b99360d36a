/*
 * Holds the corner radii in dp for each kind of UI element, plus a RoundedCornerShape built once
 * from each radius so composables can share it.
 */
package com.garvimex.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

object Radius {
    val card = 8.dp
    val panel = 12.dp
    val dialog = 16.dp
    val chip = 6.dp
    val control = 8.dp
    val micro = 4.dp

    /**
     * Each shape reads its matching radius above, so changing a dp value also changes its shape.
     */
    val cardShape = RoundedCornerShape(card)
    val panelShape = RoundedCornerShape(panel)
    val dialogShape = RoundedCornerShape(dialog)
    val chipShape = RoundedCornerShape(chip)
    val controlShape = RoundedCornerShape(control)
    val microShape = RoundedCornerShape(micro)
    /**
     * Square corners with no radius value behind them.
     */
    val rectShape = RectangleShape
}
