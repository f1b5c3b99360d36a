package com.garvimex.reports

import com.garvimex.device.data.DeviceData

/** Значение производной колонки [d] в строке [ri] для графика HTML-отчёта. */
internal class DerivedColumnYAtRow(
    private val d: ReportExporter.DerivedExportColumn,
    private val rows: List<DataRow>,
    private val data: DeviceData,
) : (Int) -> Double? {

    /**
     * The derived-column lookup, ReportExporter.derivedYAtRow, for row ri.
     */
    override operator fun invoke(ri: Int): Double? {
        return ReportExporter.derivedYAtRow(d, rows, data, ri)
    }
}
