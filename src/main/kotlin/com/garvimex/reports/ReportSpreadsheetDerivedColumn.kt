/*
 * Pairs a spreadsheet column title with a function that computes its value for each DataRow.
 */
package com.garvimex.reports

data class ReportSpreadsheetDerivedColumn(
    val title: String,
    val valueAt: (DataRow) -> Double,
)
