/*
 * Turns data rows into Plotly inputs, using the row index as x so rows are evenly spaced. It
 * produces points with a null-y break between sessions, the x positions of session boundaries,
 * evenly spaced time tick labels, and runs of missing y values. Each function works on its own
 * from the same rows, and the caller supplies y for each index.
 */
package com.garvimex.reports

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Ряд для HTML+Plotly: x — индекс строки (позиция равномерна), y — «акт» в точке. */
fun buildReportPlotlySeries(
    rows: List<DataRow>,
    yAtRow: (Int) -> Double?,
): List<ReportPlotlyPoint> {
    if (rows.isEmpty()) return emptyList()
    val out = ArrayList<ReportPlotlyPoint>(rows.size + 8)
    for (i in rows.indices) {
        if (i > 0 && rows[i].sessionNo != rows[i - 1].sessionNo) {
            // A null y at the half step leaves a gap in the line between sessions; for example,
            // sessions 1,1,2 give x values 0, 1, 1.5, 2.
            out.add(ReportPlotlyPoint(i - 0.5, null))
        }
        out.add(ReportPlotlyPoint(i.toDouble(), yAtRow(i)))
    }
    return out
}

fun reportPlotlySessionBoundaryX(rows: List<DataRow>): List<Double> {
    if (rows.size < 2) return emptyList()
    val out = ArrayList<Double>(4)
    for (i in 1 until rows.size) {
        if (rows[i].sessionNo != rows[i - 1].sessionNo) {
            out.add(i - 0.5)
        }
    }
    return out
}

/**
 * Подписи оси X для Plotly (фиксированное число меток по индексу строки).
 */
fun reportPlotlyTickAxis(
    rows: List<DataRow>,
    tickCount: Int = 6,
    zone: ZoneId = ZoneId.systemDefault(),
): Pair<List<Double>, List<String>> {
    if (rows.isEmpty()) return emptyList<Double>() to emptyList()
    val fmt = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone)
    val n = rows.size
    val vals = (0..tickCount).map { k ->
        val idx = (((n - 1).toDouble() * k) / tickCount).toInt().coerceIn(0, n - 1)
        val label = fmt.format(rows[idx].time)
        idx.toDouble() to label
    }
    return vals.map { it.first } to vals.map { it.second }
}

/** Диапазоны индексов строк (не короче двух), где y подряд равен null в пределах одной сессии. */
fun reportPlotlyNaGapRanges(rows: List<DataRow>, yAtRow: (Int) -> Double?): List<Pair<Int, Int>> {
    val out = ArrayList<Pair<Int, Int>>(4)
    var i = 0
    while (i < rows.size) {
        if (yAtRow(i) != null) {
            i++
            continue
        }
        val s = i
        // The i <= s test lets the first null row start a run without a session check. After that,
        // a session change ends the run, so the next session starts its own run.
        while (i < rows.size && yAtRow(i) == null && (i <= s || rows[i].sessionNo == rows[i - 1].sessionNo)) {
            i++
        }
        val e = i - 1
        if (e >= s + 1) out.add(s to e)
    }
    return out
}
