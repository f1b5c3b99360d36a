package com.garvimex.reports

import com.garvimex.device.data.DeviceData

/** Значение серии [gi] в строке [ri] для фигур графика HTML-отчёта. */
internal class ShapesYAtRow(
    private val rows: List<DataRow>,
    private val gi: Int,
    private val data: DeviceData,
) : (Int) -> Double? {

    /**
     * Identical to SeriesYAtRow; ri indexes into rows.
     */
    override operator fun invoke(ri: Int): Double? {
        return ReportExporter.yAtRow(rows, gi, data, ri)
    }
}
