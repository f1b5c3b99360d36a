/*
 * Renders a secondary button whose label gets a dot prefix when selected, and shows a small
 * tooltip popup beside the pointer while it hovers. A pointer handler on a wrapper box writes two
 * remembered states, visibility and last pointer position. The popup reads them on recomposition
 * and is placed at that position plus a fixed shift.
 */
package com.garvimex.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import kotlin.math.roundToInt

/** Вторичная кнопка с локальным тултипом, который при наведении показывается рядом с курсором. */
@Composable
fun HoverTooltipSplitOptionButton(
    label: String,
    selected: Boolean,
    tooltip: String,
    onClick: () -> Unit,
    isDark: Boolean,
) {
    // Set true on pointer Enter and false on Exit; the popup exists only while it is true.
    var showTip by remember { mutableStateOf(false) }
    // Pointer position in pixels relative to the wrapper box; Enter does not update it, so the tip
    // first appears at the previous position, or the origin, until the pointer moves.
    var tipLocal by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current

    Box(contentAlignment = Alignment.TopStart) {
        // The Unit key keeps one handler coroutine alive across recompositions instead of
        // restarting it.
        Box(
            modifier = Modifier.pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees events before the button does, and nothing is
                        // consumed, so clicks still reach it.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        when (event.type) {
                            PointerEventType.Enter -> showTip = true
                            PointerEventType.Exit -> showTip = false
                            PointerEventType.Move -> {
                                tipLocal = event.changes.first().position
                            }
                            else -> Unit
                        }
                    }
                }
            },
        ) {
            SecondaryButton(if (selected) "● $label" else label, onClick, isDark)
        }
        if (showTip) {
            val dx = with(density) { 10.dp.roundToPx() }
            val dy = with(density) { 8.dp.roundToPx() }
            // With density 2 and the pointer at (40.3, 12.6), dx=20 and dy=16 give (60, 29), below
            // and right of the cursor.
            val offsetPx = IntOffset(tipLocal.x.roundToInt() + dx, tipLocal.y.roundToInt() + dy)
            // Not focusable and not closed by outside clicks, so it neither takes focus nor
            // intercepts clicks; leaving the button hides it.
            Popup(
                alignment = Alignment.TopStart,
                offset = offsetPx,
                onDismissRequest = { showTip = false },
                properties = PopupProperties(focusable = false, dismissOnClickOutside = false),
            ) {
                Surface(
                    shape = Radius.cardShape,
                    color = if (isDark) Color(0xFF3F3F46) else Color(0xFF1F2937),
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp,
                ) {
                    // Width is capped at 280 dp, so long tooltips wrap.
                    Text(
                        text = tooltip,
                        color = Color(0xFFF4F4F5),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .padding(horizontal = 10.dp, vertical = 7.dp)
                            .widthIn(max = 280.dp),
                    )
                }
            }
        }
    }
}
