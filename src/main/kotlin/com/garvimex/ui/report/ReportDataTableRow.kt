/*
 * Holds one report data table entry: a DataRow paired with its rowNo.
 */
package com.garvimex.ui.report

import com.garvimex.reports.DataRow

data class ReportDataTableRow(
    val rowNo: Int,
    val row: DataRow,
)
