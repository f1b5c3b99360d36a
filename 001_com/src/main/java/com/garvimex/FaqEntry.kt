package com.garvimex

// Структура FAQ-записи
private data class FaqEntry(
    val question: String,
    val answer: String,
)
