package com.garvimex

/** Строка таблицы отчёта: время, прибор и тип события. */
data class ReportTableRow(
    val timestamp: String,
    val deviceName: String,
    val eventType: String,
)
