/*
 * Reads two string settings through a new Settings() on every call and offers no setters; an
 * absent key yields an empty string, never null.
 */
package com.garvimex.verification

import com.russhwolf.settings.Settings

/**
 * Сервер проверки поверки (OEI): базовый адрес и ключ `regkey`. Each call opens a fresh Settings().
 */
object MeterVerificationPrefs {
    private const val KEY_BASE_URL = "meterVerification.baseUrl"
    private const val KEY_REG_KEY = "meterVerification.regKey"

    fun baseUrl(): String = Settings().getString(KEY_BASE_URL, "")
    fun regKey(): String = Settings().getString(KEY_REG_KEY, "")
}
