package com.garvimex.reports

import com.garvimex.device.data.DeviceData

/** Значение производной колонки [d] в строке [ri] для серии графика HTML-отчёта. */
internal class DerivedColumnSeriesYAtRow(
    private val d: ReportExporter.DerivedExportColumn,
    private val rows: List<DataRow>,
    private val data: DeviceData,
) : (Int) -> Double? {

    /**
     * Same derived-column lookup as DerivedColumnYAtRow.
     */
    override operator fun invoke(ri: Int): Double? {
        return ReportExporter.derivedYAtRow(d, rows, data, ri)
    }
}
