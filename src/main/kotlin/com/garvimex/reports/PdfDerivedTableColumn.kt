package com.garvimex.reports

/** Производная колонка в таблице PDF */
internal data class PdfDerivedTableColumn(
    val tableHeader: String,
    val valueAt: (row: DataRow) -> Double,
)
