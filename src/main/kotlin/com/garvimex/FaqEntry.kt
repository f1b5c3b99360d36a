package com.garvimex

// Структура FAQ-записи
internal data class FaqEntry(
    val question: String,
    val answer: String,
)
