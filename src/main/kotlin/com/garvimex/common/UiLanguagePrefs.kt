/*
 * Persists the interface language under ui.language as RU or EN, reading RU when the key is
 * absent; setLanguage also switches the JVM default DISPLAY locale, leaving the FORMAT category
 * unchanged.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings
import java.util.Locale

/**
 * Язык интерфейса (код в [Settings] + локаль по умолчанию для [Locale.Category.DISPLAY]).
 */
object UiLanguagePrefs {
    private const val KEY = "ui.language"

    fun language(): AppLanguage = AppLanguage.fromStorage(Settings().getString(KEY, "RU"))

    fun setLanguage(lang: AppLanguage) {
        Settings().putString(
            KEY,
            when (lang) {
                AppLanguage.RU -> "RU"
                AppLanguage.EN -> "EN"
            },
        )
        Locale.setDefault(Locale.Category.DISPLAY, lang.toLocale())
    }
}
