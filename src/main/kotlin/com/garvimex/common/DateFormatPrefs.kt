/*
 * Stores whether to use the system date format, plus two date patterns, in Settings and falls back
 * to fixed defaults when nothing is saved.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings

object DateFormatPrefs {
    private const val KEY_USE_SYSTEM = "dateFormat.useSystem"
    private const val KEY_DATE_TIME_PATTERN = "dateFormat.dateTimePattern"
    private const val KEY_DATE_PATTERN = "dateFormat.datePattern"

    private const val DEFAULT_DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss"
    private const val DEFAULT_DATE_PATTERN = "dd.MM.yyyy"

    fun useSystemFormat(): Boolean =
        Settings().getBoolean(KEY_USE_SYSTEM, false)

    fun dateTimePattern(): String =
        Settings().getString(KEY_DATE_TIME_PATTERN, DEFAULT_DATE_TIME_PATTERN)

    fun datePattern(): String =
        Settings().getString(KEY_DATE_PATTERN, DEFAULT_DATE_PATTERN)

    fun setUseSystemFormat(value: Boolean) {
        Settings().putBoolean(KEY_USE_SYSTEM, value)
    }

    /**
     * Only surrounding whitespace is removed, and the getters return whatever string was stored.
     */
    fun setDateTimePattern(value: String) {
        Settings().putString(KEY_DATE_TIME_PATTERN, value.trim())
    }

    fun setDatePattern(value: String) {
        Settings().putString(KEY_DATE_PATTERN, value.trim())
    }
}
