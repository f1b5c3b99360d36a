/*
 * Pen commands for drawing a plot line: move, straight segment, or cubic curve ending at (x, y).
 */
package com.garvimex.chart

sealed class PlotStrokeCmd {
    data class MoveTo(val x: Float, val y: Float) : PlotStrokeCmd()
    data class LineTo(val x: Float, val y: Float) : PlotStrokeCmd()
    data class CubicTo(
        val x1: Float, val y1: Float,
        val x2: Float, val y2: Float,
        val x: Float, val y: Float,
    ) : PlotStrokeCmd()
}
