/*
 * Resolves the log export archive password. A missing secret file yields the built-in default and
 * a read error yields ReadFailed. Otherwise the file's first non-blank line, trimmed, is used if
 * it has at least four characters.
 */
package com.garvimex.logging

import com.garvimex.StoragePaths

private const val MIN_PASSWORD_LEN = 4

/** Пароль по умолчанию, если файл секрета отсутствует. */
private const val DEFAULT_LOG_EXPORT_PASSWORD = "CHANGE_ME_LOG_EXPORT_PASSWORD"

internal fun readLogExportZipPassword(): LogExportPasswordOutcome {
    val f = StoragePaths.logExportSecretFile()
    if (!f.isFile) return LogExportPasswordOutcome.Ok(DEFAULT_LOG_EXPORT_PASSWORD)
    val secret =
        try {
            // Берётся первая непустая строка файла
            f.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines
                    .firstOrNull { it.isNotBlank() }
                    ?.trim()
            }
        } catch (_: Exception) {
            return LogExportPasswordOutcome.ReadFailed
        }
    // Null here means the file held only blank lines.
    if (secret.isNullOrEmpty()) return LogExportPasswordOutcome.SecretTooShort
    // For example, "abc" has length 3, which is below 4, so it is rejected.
    if (secret.length < MIN_PASSWORD_LEN) return LogExportPasswordOutcome.SecretTooShort
    return LogExportPasswordOutcome.Ok(secret)
}
