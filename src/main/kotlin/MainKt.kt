/*
 * Starts the desktop Compose application: it registers an exit callback for the updater, runs the
 * start-up hook, then opens one maximized window that renders App and stores its AWT window in
 * appWindow. Theme changes reported by App repaint that window's AWT background. A close request
 * goes through onClose. While online monitoring is on, onClose asks whether to cancel, stop
 * polling, or also switch the logger off, and only then runs the exit hook and ends the
 * application.
 */
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.unit.dp

import com.garvimex.App
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.appIcon
import com.garvimex.appOnExit
import com.garvimex.appOnStart
import com.garvimex.appTitle
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.hid.DeviceService
import com.garvimex.theme.backgroundDark
import com.garvimex.theme.backgroundLight
import com.garvimex.update.setAppExitForUpdateHandler

import java.awt.Dimension
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JOptionPane

import kotlinx.coroutines.runBlocking

/**
 * Assigned inside the window content, so code that can run earlier, such as onClose, checks
 * isInitialized before reading it.
 */
lateinit var appWindow: ComposeWindow

/**
 * Stays true from an accepted close request until the user cancels, so repeated requests meanwhile
 * return at once instead of opening a second dialog.
 */
private val closeInProgress = AtomicBoolean(false)

fun main() {
    application {
        val windowState = rememberWindowState(
            width = 1200.dp,
            height = 800.dp,
            position = WindowPosition(Alignment.Center),
            placement = WindowPlacement.Maximized
        )

        // Lets the updater quit the application.
        val exitForUpdate = remember(this) { { exitApplication() } }
        setAppExitForUpdateHandler(exitForUpdate)
        appOnStart()

        Window(
            onCloseRequest = { onClose() },
            title = appTitle(),
            icon = appIcon(),
            state = windowState
        ) {
            // The window cannot be resized below 1024 by 768 pixels, even after it is restored
            // from maximized.
            window.minimumSize = Dimension(1024, 768)
            appWindow = window
            App(onThemeChanged = { ThemeChanged(it) })
        }
    }
}

@Composable
private fun ThemeChanged(isDark: Boolean) {
    // Match the AWT window background to the current theme.
    appWindow.background = if (isDark) backgroundDark.toAwtColor() else backgroundLight.toAwtColor()
}

private fun ApplicationScope.onClose() {
    // Only one caller can win compareAndSet, and on the exit path the flag is never reset.
    if (!closeInProgress.compareAndSet(false, true)) {
        return
    }
    val mgr = DeviceService.manager
    if (mgr.online.onlineMonitoringEnabled.value) {
        val lang = UiLanguagePrefs.language()
        val title = I18n.string(lang, TrKey.DESKTOP_CLOSE_ONLINE_TITLE)
        val message = I18n.string(lang, TrKey.DESKTOP_CLOSE_ONLINE_MESSAGE)
        val cancelLabel = I18n.string(lang, TrKey.SETTINGS_CANCEL)
        val stopOnlyLabel = I18n.string(lang, TrKey.DESKTOP_CLOSE_STOP_POLLING_ONLY)
        val saveAndCloseLabel = I18n.string(lang, TrKey.DESKTOP_CLOSE_SAVE_SESSION_OFF)
        val options = arrayOf(cancelLabel, stopOnlyLabel, saveAndCloseLabel)
        // If the window content has not composed yet, the dialog is shown with no owner window.
        val parent = if (::appWindow.isInitialized) appWindow else null
        val choice = JOptionPane.showOptionDialog(
            parent,
            message,
            title,
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            cancelLabel
        )
        // Dismissing the dialog gives CLOSED_OPTION and index 0 is Cancel; both, and any
        // unexpected index, clear the flag and keep the application running.
        when (choice) {
            JOptionPane.CLOSED_OPTION, 0 -> {
                closeInProgress.set(false)
                return
            }
            // Choice indices follow the order of options: 1 stops polling, 2 also switches the
            // logger OFF, awaited so it is done before the device service stops below.
            1 -> mgr.online.stopOnlineMonitoring(switchToOff = false)
            // runBlocking holds the current thread until the suspend call returns, so the exit
            // hook below never runs while the device is still being switched off.
            2 -> runBlocking { mgr.online.stopOnlineMonitoringSuspend(switchToOff = true, awaitDeviceOff = true) }
            else -> {
                closeInProgress.set(false)
                return
            }
        }
    }
    // Reached when monitoring was off or after one of the stop choices ran.
    appOnExit()
    exitApplication()
}

fun Color.toAwtColor(): java.awt.Color {
    // Each 0..1 channel is scaled and truncated, then clamped, so 0.5 gives 127 and anything above
    // 1 gives 255.
    fun to255(value: Float): Int = (value * 255f).toInt().coerceIn(0, 255)
    return java.awt.Color(
        to255(red),
        to255(green),
        to255(blue),
        to255(alpha)
    )
}
