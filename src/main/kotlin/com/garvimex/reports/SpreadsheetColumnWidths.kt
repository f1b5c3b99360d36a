/*
 * Records the longest text per column plus two characters of padding, and converts it to a column
 * width in 1/256-character units.
 */
package com.garvimex.reports

internal class SpreadsheetColumnWidths(columnCount: Int) {
    private val maxChars = IntArray(columnCount) { 8 }

    val columnCount: Int get() = maxChars.size

    fun track(column: Int, text: String) {
        if (column !in maxChars.indices) return
        val len = text.length.coerceAtLeast(1)
        // A 20-character text stores 22, which poiWidth turns into 5632.
        maxChars[column] = maxOf(maxChars[column], len + 2)
    }

    fun poiWidth(column: Int): Int = maxChars[column].coerceIn(8, 64) * 256
}
