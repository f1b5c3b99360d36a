/*
 * Opens an exported report in the application the system associates with it. It first tries
 * java.awt.Desktop and falls back to command-line openers picked by os.name only when that fails.
 * Every failure is swallowed, so the caller never learns whether anything opened.
 */
package com.garvimex.online.ui.export

import java.io.File
import java.util.Locale

/**
 * Открытие файла [file] во внешнем приложении (Desktop или типовые CLI).
 * Файл должен уже существовать.
 */
fun tryOpenExportedReport(file: File) {
    if (!file.exists()) return
    val desktopOk = runCatching {
        // Reflection plus runCatching turns a missing AWT class, a headless setup or an open error
        // into false.
        val desktopCls = Class.forName("java.awt.Desktop")
        val supported = desktopCls.getMethod("isDesktopSupported").invoke(null) as Boolean
        if (!supported) return@runCatching false
        val desktop = desktopCls.getMethod("getDesktop").invoke(null)
        val openMethod = desktopCls.getMethod("open", File::class.java)
        openMethod.invoke(desktop, file)
        true
    }.getOrDefault(false)
    if (desktopOk) return

    val osName = System.getProperty("os.name", "").lowercase(Locale.ROOT)
    val path = file.absolutePath
    val cmdVariants: List<List<String>> =
        when {
            osName.contains("mac") || osName.contains("darwin") ->
                listOf(listOf("open", path))
            // The start command treats its first quoted argument as a window title, so the empty
            // placeholder comes before the path.
            osName.contains("win") ->
                listOf(listOf("cmd", "/c", "start", "", path))
            else ->
                listOf(
                    listOf("xdg-open", path),
                    listOf("gio", "open", path),
                    listOf("kde-open5", path),
                    listOf("kde-open", path),
                )
        }
    // Success here means only that the process started, because its exit code is never checked.
    for (cmd in cmdVariants) {
        val ok = runCatching {
            ProcessBuilder(cmd).redirectErrorStream(true).start()
            true
        }.getOrDefault(false)
        if (ok) return
    }
}
