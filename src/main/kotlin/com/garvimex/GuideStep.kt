package com.garvimex

// Структура шага руководства: заголовок, цель, действия, подробности
internal data class GuideStep(
    val title: String,
    val goal: String,
    val actions: List<String>,
    val details: String,
)
