package com.garvimex

// Структура записи глоссария: термин + определение
internal data class GlossaryEntry(
    val term: String,
    val definition: String,
)
