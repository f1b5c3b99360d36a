package com.garvimex.common

import java.util.Locale

/** Региональные настройки Windows: локаль и шаблоны даты и времени. */
internal data class WindowsInternationalPrefs(
    val locale: Locale,
    val datePattern: String,
    val timePattern: String,
)
