/*
 * Captures a composable's on-screen area as a PNG and saves it to a file the user picks, returning
 * the absolute path or null. It converts the element's root position to screen coordinates using
 * the first visible AWT frame and grabs that rectangle with Robot. Only then does it open the save
 * dialog, so the dialog does not appear in the image.
 */
package com.garvimex

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import com.garvimex.common.UiLanguagePrefs
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Robot
import javax.imageio.ImageIO
import kotlin.math.roundToInt

fun exportChartToImage(
    layoutCoords: LayoutCoordinates?,
    density: Float,
    suggestedName: String
): String? {
    if (layoutCoords == null) return null
    return try {
        val localPos = layoutCoords.localToRoot(Offset.Zero)
        val size = layoutCoords.size

        val frame = Frame.getFrames().firstOrNull { it.isVisible } ?: return null
        val winX = frame.x
        val winY = frame.y
        val insets = frame.insets

        // Compose positions are in pixels; divided by density they are in AWT screen units, then
        // offset by the window origin plus its insets.
        val screenX = winX + insets.left + (localPos.x / density).roundToInt()
        val screenY = winY + insets.top + (localPos.y / density).roundToInt()
        // Width and height are kept at least 1 because createScreenCapture rejects an empty
        // rectangle.
        val screenW = (size.width / density).roundToInt().coerceAtLeast(1)
        val screenH = (size.height / density).roundToInt().coerceAtLeast(1)

        val robot = Robot()
        val capture = robot.createScreenCapture(Rectangle(screenX, screenY, screenW, screenH))
        val fileName = ReportExportNaming.defaultChartPngName(suggestedName)
        val file = pickSaveReportFile(
            defaultName = fileName,
            extension = "png",
            dialogTitle = I18n.string(UiLanguagePrefs.language(), TrKey.CHART_SAVE_PNG)
        ) ?: return null

        ImageIO.write(capture, "PNG", file)
        file.absolutePath
    } catch (_: Exception) {
        null
    }
}
