/*
 * Resolves the application's storage folders, creating them when missing, and keeps the chosen
 * root folder and the last report save folder in Settings. Every subfolder accessor goes through
 * rootDir, so a changed root applies on the next call.
 */
package com.garvimex

import com.russhwolf.settings.Settings
import java.io.File

object StoragePaths {
    private const val KEY_ROOT_DIR = "storage.rootDir"
    /** Последняя папка для сохранения отчётов. */
    private const val KEY_LAST_REPORT_SAVE_DIR = "export.lastReportSaveDir"

    /**
     * Volatile so that an override set on a test thread is seen by other threads calling
     * rootDirPath.
     */
    @Volatile
    private var testRootOverride: String? = null

    /** Для инструментальных тестов: без записи в настройки. */
    internal fun setTestRootOverride(path: String?) {
        // The path is trimmed, and blank input becomes null, which clears the override.
        testRootOverride = path?.trim()?.takeIf { it.isNotBlank() }
    }

    fun rootDirPath(): String {
        // Resolution order is the test override, then a non-blank saved setting, then the default
        // folder under the user's home.
        testRootOverride?.let { return it }
        val settings = Settings()
        val saved = settings.getString(KEY_ROOT_DIR, "").trim()
        if (saved.isNotBlank()) return saved
        return defaultRootDir().absolutePath
    }

    fun setRootDirPath(path: String) {
        Settings().putString(KEY_ROOT_DIR, path.trim())
    }

    fun resetToDefault() {
        // Writes the default path as the saved value rather than removing the key.
        Settings().putString(KEY_ROOT_DIR, defaultRootDir().absolutePath)
    }

    fun rootDir(): File = ensureDir(File(rootDirPath()))

    fun reportsDir(): File = ensureDir(File(rootDir(), "reports"))

    fun templatesDir(): File = ensureDir(File(rootDir(), "templates"))

    fun chartsDir(): File = ensureDir(File(rootDir(), "charts"))

    fun logsDir(): File = ensureDir(File(rootDir(), "logs"))

    /**
     * Файл секрета для экспорта логов, в каталоге данных приложения.
     */
    fun logExportSecretFile(): File = File(rootDir(), "log-export-secret")

    fun lastReportSaveDirectory(): String? =
        Settings().getString(KEY_LAST_REPORT_SAVE_DIR, "").trim().ifBlank { null }

    fun setLastReportSaveDirectory(path: String) {
        Settings().putString(KEY_LAST_REPORT_SAVE_DIR, path.trim())
    }

    private fun defaultRootDir(): File = File(System.getProperty("user.home"), "eclerk-data")

    private fun ensureDir(dir: File): File {
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
