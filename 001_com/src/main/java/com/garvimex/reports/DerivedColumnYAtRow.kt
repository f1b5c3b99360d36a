package com.garvimex.reports

import com.garvimex.device.data.DeviceData

/** Значение производной колонки [d] в строке [ri] для графика HTML-отчёта. */
internal class DerivedColumnYAtRow(
    private val d: ReportExporter.DerivedExportColumn,
    private val rows: List<DataRow>,
    private val data: DeviceData,
) : (Int) -> Double? {

    /**
     * Named arguments select the derived-column overload of ReportExporter.yAtRow, not the series
     * one.
     */
    override operator fun invoke(ri: Int): Double? {
        return ReportExporter.yAtRow(d = d, rows = rows, data = data, rowIndex = ri)
    }
}
