/*
 * Maps the app's two languages to Java locales and restores one from a stored string.
 */
package com.garvimex.common

import java.util.Locale

enum class AppLanguage {
    RU,
    EN;

    fun toLocale(): Locale {
        return when (this) {
            RU -> Locale.forLanguageTag("ru-RU")
            EN -> Locale.forLanguageTag("en-US")
        }
    }

    companion object {
        fun fromStorage(value: String?): AppLanguage {
            // Matching ignores case, so "en_us" gives EN; null and every other value fall back to
            // RU.
            return when (value?.uppercase()) {
                "EN", "EN-US", "EN_US" -> EN
                else -> RU
            }
        }
    }
}
