package com.garvimex.verification

/** Что показывает карточка результата: заголовок, строки (RU / EN) и ссылка на ФГИС. */
data class MeterVerificationSummary(
    val tone: MeterVerificationTone,
    val headlineRu: String,
    val headlineEn: String,
    val lineRu: List<String>,
    val lineEn: List<String>,
    val fgisUserLink: String?,
)
