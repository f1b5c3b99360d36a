package com.garvimex

// Структура записи глоссария: термин + определение
private data class GlossaryEntry(
    val term: String,
    val definition: String,
)
