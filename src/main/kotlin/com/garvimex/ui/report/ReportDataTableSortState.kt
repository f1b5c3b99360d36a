/*
 * Holds the report data table's sort: a key and whether ordering is ascending.
 */
package com.garvimex.ui.report

data class ReportDataTableSortState(
    val key: String,
    val ascending: Boolean,
)
