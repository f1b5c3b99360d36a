package com.garvimex.reports

/** Производная колонка PDF-отчёта (подпись графика, шапка таблицы); значение берётся из строки [DataRow]. */
internal data class PdfDerivedColumn(
    val code: String,
    val chartCaption: String,
    val tableHeader: String,
    val valueAt: (DataRow) -> Double,
)
