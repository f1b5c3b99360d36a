/*
 * Shows desktop dialogs for picking a working folder, opening a .ecl file and choosing where to
 * save a file, and opens a folder in the system file manager. Open pickers use JFileChooser with
 * the system look and feel, while save pickers use the AWT FileDialog; all dialogs run on the
 * Swing event thread through runOnEdt. The save pickers start in the last save folder from
 * StoragePaths if it still exists, otherwise in reportsDir, and they store the chosen file's
 * parent folder back so the next save dialog opens there. Public functions catch exceptions and
 * return null or false instead.
 */
package com.garvimex

import java.awt.FileDialog
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Выполняет Swing-код в EDT. Если вызов уже идёт в EDT — выполняет напрямую.
 */
private fun <T> runOnEdt(block: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return block()
    // The one-element array carries the result out of the invokeAndWait lambda. invokeAndWait
    // blocks until block finishes, so box[0] is set before it is read; if block throws, the
    // exception comes back wrapped and is caught by the public callers.
    val box = arrayOfNulls<Any>(1)
    SwingUtilities.invokeAndWait { box[0] = block() }
    @Suppress("UNCHECKED_CAST")
    return box[0] as T
}

/** Ближайший видимый фрейм приложения для родителя диалогов. */
private fun parentFrameOrNull(): java.awt.Frame? =
    java.awt.Frame.getFrames().firstOrNull { it.isVisible }

private fun ensureFileExtension(f: File, ext: String): File {
    val e = ext.lowercase()
    // With ext "ecl": "a.ECL" is kept as is, "a.txt" becomes "a.ecl" and "a" becomes "a.ecl". Only
    // the text after the last dot is replaced, so "a.b" also becomes "a.ecl".
    return if (f.name.endsWith(".$e", ignoreCase = true)) {
        f
    } else {
        val base = f.name.let { n -> if ('.' in n) n.substringBeforeLast('.') else n }
        File(f.parentFile, "$base.$e")
    }
}

/**
 * Стандартный AWT «Сохранить как» без JFileChooser.
 */
private fun pickSaveWithAwtFileDialog(startDir: File, defaultName: String, extension: String, dialogTitle: String): File? {
    if (GraphicsEnvironment.isHeadless()) return null
    val ext = extension.trim().removePrefix(".").lowercase()
    // With no visible frame there is no dialog, and the caller gets null as if the user had
    // cancelled.
    val parent = parentFrameOrNull() ?: return null
    val fd = FileDialog(parent, dialogTitle, FileDialog.SAVE)
    // If startDir is not a folder, its parent is tried; if that fails too, the directory is left
    // unset.
    val dir = startDir.takeIf { it.isDirectory }
        ?: startDir.parentFile?.takeIf { it.isDirectory }
    fd.directory = dir?.absolutePath
    fd.file = defaultName
    // Отключаем множественный выбор
    fd.isMultipleMode = false
    // The dialog is modal, so this call returns only after the user closes it.
    fd.isVisible = true  // синхронный блок, как JFileChooser
    // Cancelling leaves file null, so a null result means cancel; a folder is also required to
    // build the path.
    val rawName = fd.file?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val dirStr = fd.directory?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // If the typed name is already an absolute path, it is used as is.
    val chosen = if (File(rawName).isAbsolute) File(rawName) else File(File(dirStr), rawName)
    return ensureFileExtension(chosen, ext)
}

fun chooseDirectory(initialPath: String?): String? {
    return try {
        runOnEdt {
            runCatching {
                // A look-and-feel failure is ignored; on success it replaces the global setting on
                // every call.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            }
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                isAcceptAllFileFilterUsed = false
                dialogTitle = "Выберите рабочую папку Eclerk"
            }
            // A null or blank path leaves the chooser's default start folder.
            initialPath?.takeIf { it.isNotBlank() }?.let { chooser.currentDirectory = File(it) }
            val result = chooser.showOpenDialog(null)
            if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.absolutePath else null
        }
    } catch (_: Exception) { null }
}

fun pickOpenEclFile(): File? {
    return try {
        runOnEdt {
            runCatching {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            }
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.FILES_ONLY
                isAcceptAllFileFilterUsed = false
                dialogTitle = "Загрузить конфигурацию из .ecl"
                fileFilter = FileNameExtensionFilter("EClerk конфигурация (*.ecl)", "ecl")
            }
            val result = chooser.showOpenDialog(null)
            if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
        }
    } catch (_: Exception) { null }
}

/**
 * onResult is called on the caller's thread before this function returns.
 */
fun pickOpenEclFileAsync(onResult: (File?) -> Unit) {
    onResult(pickOpenEclFile())
}

fun pickSaveEclFile(defaultName: String): File? {
    return try {
        // Report saves and .ecl saves share one remembered folder.
        val last = StoragePaths.lastReportSaveDirectory()?.let { File(it) }?.takeIf { it.isDirectory }
        val startDir = last ?: StoragePaths.reportsDir()
        // runOnEdt: pickSaveWithAwtFileDialog создаёт и показывает FileDialog.
        runOnEdt { pickSaveWithAwtFileDialog(startDir, defaultName, "ecl", "Сохранить конфигурацию в .ecl") }
            ?.let { f ->
                f.parentFile?.absolutePath?.takeIf { it.isNotBlank() }?.let { StoragePaths.setLastReportSaveDirectory(it) }
                ensureFileExtension(f, "ecl")
            }
    } catch (_: Exception) { null }
}

fun pickSaveReportFile(defaultName: String, extension: String, dialogTitle: String): File? {
    return try {
        // For example, " .PDF" becomes "pdf".
        val ext = extension.trim().removePrefix(".").lowercase()
        val last = StoragePaths.lastReportSaveDirectory()?.let { File(it) }?.takeIf { it.isDirectory }
        val startDir = last ?: StoragePaths.reportsDir()
        // runOnEdt: pickSaveWithAwtFileDialog создаёт и показывает FileDialog.
        runOnEdt { pickSaveWithAwtFileDialog(startDir, defaultName, ext, dialogTitle) }
            ?.also { f ->
                f.parentFile?.absolutePath?.takeIf { it.isNotBlank() }?.let { StoragePaths.setLastReportSaveDirectory(it) }
            }
    } catch (_: Exception) { null }
}

fun openDirectory(path: String): Boolean {
    return try {
        val f = File(path)
        // A missing folder is created first. If it still does not exist afterwards, the result is
        // false.
        if (!f.exists()) f.mkdirs()
        if (!f.exists()) return false

        // An exception from Desktop.open counts as failure, so the Linux commands below get a
        // turn.
        val desktopOpened = runCatching {
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().open(f)
                true
            } else false
        }.getOrDefault(false)
        if (desktopOpened) return true

        val osName = System.getProperty("os.name", "").lowercase()
        // The command fallback runs only when os.name looks Unix-like; on other systems the result
        // is false.
        if (osName.contains("nix") || osName.contains("nux") || osName.contains("linux")) {
            val target = f.absolutePath
            val commands = listOf(
                listOf("xdg-open", target),
                listOf("gio", "open", target),
                listOf("kde-open5", target),
                listOf("kde-open", target),
            )
            for (cmd in commands) {
                val ok = runCatching {
                    // Success means the process started. The function does not wait for it or
                    // check its exit code, so the first command that starts wins.
                    ProcessBuilder(cmd).redirectErrorStream(true).start()
                    true
                }.getOrDefault(false)
                if (ok) return true
            }
        }
        false
    } catch (_: Exception) {
        false
    }
}
