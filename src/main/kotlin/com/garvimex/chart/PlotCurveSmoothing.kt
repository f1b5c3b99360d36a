/*
 * Smooths y values with a forward then backward exponential filter, leaving x untouched, and turns
 * points into path commands: straight lines when smoothing is off or fewer than three points
 * remain, otherwise one cubic Bezier per neighbouring pair.
 */
package com.garvimex.chart

/** Сглаживание канала для отрисовки (двунаправленный IIR), индексы X без порчи данных. */
fun smoothPlotPointsForRender(points: List<PlotPoint>): List<PlotPoint> {
    // Shorter series are drawn as given, unsmoothed.
    if (points.size < 12) return points
    val fwdAlpha = 0.45f
    val backAlpha = 0.45f
    val forward = FloatArray(points.size)
    forward[0] = points[0].y
    for (k in 1 until points.size) {
        // With alpha 0.45, previous 0 and y 10, forward becomes 4.5.
        forward[k] = fwdAlpha * points[k].y + (1f - fwdAlpha) * forward[k - 1]
    }
    val backward = FloatArray(points.size)
    backward[points.lastIndex] = forward[points.lastIndex]
    for (k in points.lastIndex - 1 downTo 0) {
        backward[k] = backAlpha * forward[k] + (1f - backAlpha) * backward[k + 1]
    }
    return points.indices.map { k ->
        val y = if (k == 0 || k == points.lastIndex) points[k].y else backward[k]
        PlotPoint(points[k].x, y)
    }
}

/** Команды контура для плавного графика: дуги Catmull–Rom → кубические Безье. */
fun buildPlotStrokeCommands(points: List<PlotPoint>, smooth: Boolean): List<PlotStrokeCmd> {
    if (points.isEmpty()) return emptyList()
    val render = if (smooth) smoothPlotPointsForRender(points) else points
    if (!smooth || render.size < 3) {
        return buildList {
            add(PlotStrokeCmd.MoveTo(render.first().x, render.first().y))
            for (k in 1 until render.size) {
                add(PlotStrokeCmd.LineTo(render[k].x, render[k].y))
            }
        }
    }
    return buildList {
        add(PlotStrokeCmd.MoveTo(render[0].x, render[0].y))
        for (k in 0 until render.lastIndex) {
            val p0 = if (k == 0) render[k] else render[k - 1]
            val p1 = render[k]
            val p2 = render[k + 1]
            // At either end the missing neighbour is replaced by the endpoint itself.
            val p3 = if (k + 2 <= render.lastIndex) render[k + 2] else render[k + 1]
            // Control points sit a sixth of the neighbour-to-neighbour difference from each end,
            // the usual Catmull-Rom to Bezier step.
            val c1x = p1.x + (p2.x - p0.x) / 6f
            val c1y = p1.y + (p2.y - p0.y) / 6f
            val c2x = p2.x - (p3.x - p1.x) / 6f
            val c2y = p2.y - (p3.y - p1.y) / 6f
            add(PlotStrokeCmd.CubicTo(c1x, c1y, c2x, c2y, p2.x, p2.y))
        }
    }
}
