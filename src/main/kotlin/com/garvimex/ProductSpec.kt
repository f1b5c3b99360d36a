package com.garvimex

/** Одна характеристика в карточке продукта: подпись и значение. */
data class ProductSpec(
    val label: String,
    val value: String,
)
