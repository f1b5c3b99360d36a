/*
 * Shows a small info icon with a tooltip that appears while the pointer hovers over it. A pointer
 * loop on the icon sets the showTip state on enter and exit, and records the latest pointer
 * position in tipLocal. Recomposition then adds or removes a Popup placed from that position.
 */
package com.garvimex.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_info
import org.jetbrains.compose.resources.painterResource
import kotlin.math.roundToInt

/**
 * The tooltip value is also the pointerInput key, so changing it restarts the event loop.
 */
@Composable
fun HoverInfoIcon(
    tooltip: String,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    // Written from the pointer loop and from the popup's dismiss callback; each write recomposes,
    // which adds or drops the Popup.
    var showTip by remember { mutableStateOf(false) }
    // Holds the pointer position in the icon's local pixels, starts at zero and is kept between
    // hovers.
    var tipLocal by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current

    Box {
        Icon(
            painter = painterResource(Res.drawable.ic_info),
            contentDescription = "Info",
            modifier = modifier
                .size(16.dp)
                .pointerInput(tooltip) {
                    awaitPointerEventScope {
                        while (true) {
                            // Reads events in the Initial pass without consuming them, so other
                            // pointer handlers still receive them.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            when (event.type) {
                                PointerEventType.Enter -> showTip = true
                                PointerEventType.Exit -> showTip = false
                                // Only the first change is read; presses and other event types
                                // match no branch and change nothing.
                                PointerEventType.Move -> tipLocal = event.changes.first().position
                            }
                        }
                    }
                },
            tint = DS.textMuted(isDark).copy(alpha = 0.85f)
        )

        if (showTip) {
            // IntOffset needs whole pixels, so the dp gaps are rounded for the current density.
            val pxOffset = density.run { 10.dp.roundToPx() }
            val pyOffset = density.run { 8.dp.roundToPx() }
            // For example, a pointer at (5.4, 3.2) px at density 2 gives offsets of 20 and 16, so
            // the popup opens at (25, 19).
            val x = (tipLocal.x.roundToInt() + pxOffset)
            val y = (tipLocal.y.roundToInt() + pyOffset)

            // Tooltip follows the last pointer position, shifted slightly below-right of it
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(x, y),
                onDismissRequest = { showTip = false },
                properties = PopupProperties(focusable = false, dismissOnClickOutside = false)
            ) {
                Surface(
                    shape = Radius.cardShape,
                    color = if (isDark) Color(0xFF3F3F46) else Color(0xFF1F2937),
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp
                ) {
                    // Capping the width makes long tooltips wrap instead of widening the popup.
                    Text(
                        text = tooltip,
                        modifier = Modifier
                            .padding(horizontal = 10.dp, vertical = 7.dp)
                            .widthIn(max = 320.dp),
                        color = Color(0xFFF4F4F5),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
