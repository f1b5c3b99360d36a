package com.garvimex.reports

import com.garvimex.device.data.DeviceData

/** Значение серии [gi] в строке [ri] для линии графика HTML-отчёта. */
internal class SeriesYAtRow(
    private val rows: List<DataRow>,
    private val gi: Int,
    private val data: DeviceData,
) : (Int) -> Double? {

    /**
     * Same lookup as ShapesYAtRow: ReportExporter.yAtRow for row ri.
     */
    override operator fun invoke(ri: Int): Double? {
        return ReportExporter.yAtRow(rows, gi, data, ri)
    }
}
