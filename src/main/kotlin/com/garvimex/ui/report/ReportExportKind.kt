/*
 * Lists the four report formats that runReportExport can produce.
 */
package com.garvimex.ui.report

internal enum class ReportExportKind { Html, Csv, Pdf, Xls }
