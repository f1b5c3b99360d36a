/*
 * Runs an endless loop over pointer events on the chart, mapping each x position to a fraction of
 * the plot width right of the fixed axis strip and turning scroll into zoom, drag into pan and
 * hover into the cursor. lastDragX carries the previous drag x between events: Press sets it,
 * Release and Exit clear it.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isShiftPressed

private const val YAW_AXIS_WIDTH_PX = 68f

/** Обработка колеса, перетаскивания и курсора над областью графика. */
internal suspend fun AwaitPointerEventScope.awaitChartPointerEvents(
    padRight: Float,
    state: ChartState,
    enabledChannelIndexes: List<Int>,
    lastDragX: MutableState<Float?>,
) {
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: continue
        val pos = change.position
        // Clamped to at least 1 so the divisions below cannot divide by zero when the component is
        // narrower than the axis plus padding.
        val plotW = (size.width - YAW_AXIS_WIDTH_PX - padRight).coerceAtLeast(1f)
        val inPlot = pos.x in YAW_AXIS_WIDTH_PX..(YAW_AXIS_WIDTH_PX + plotW)
        // Example: with plotW 400, pos.x 268 gives 0.5; points over the axis clamp to 0.
        val xFrac = ((pos.x - YAW_AXIS_WIDTH_PX) / plotW).coerceIn(0f, 1f)

        when (event.type) {
            PointerEventType.Scroll -> {
                // Вертикальная прокрутка, а при её отсутствии — горизонтальная.
                val dy = change.scrollDelta.y.takeIf { it != 0f } ?: change.scrollDelta.x
                val mods = event.keyboardModifiers
                val shift = mods.isShiftPressed
                val alt = mods.isAltPressed
                // Shift alone zooms only time and Alt alone only Y; both or neither zoom both
                // axes.
                val xOnly = shift && !alt
                val yOnly = alt && !shift
                // Поглощаем прокрутку над областью графика.
                if (inPlot) event.changes.forEach { c -> c.consume() }
                // The two factors are reciprocals (0.8 × 1.25 = 1).
                if (dy < 0f) {
                    if (!yOnly) state.zoom(0.8f, xFrac)
                    if (!xOnly) state.zoomY(0.8f, enabledChannelIndexes)
                } else if (dy > 0f) {
                    if (!yOnly) state.zoom(1.25f, xFrac)
                    if (!xOnly) state.zoomY(1.25f, enabledChannelIndexes)
                }
            }
            PointerEventType.Move -> {
                state.cursorFrac = if (state.showCursor && inPlot) xFrac else null
                val pressed = event.changes.any { it.pressed }
                if (pressed) {
                    lastDragX.value?.let { lx ->
                        val dFrac = (lx - pos.x) / plotW
                        state.pan(dFrac * state.viewRange)
                    }
                    lastDragX.value = pos.x
                }
            }
            PointerEventType.Press -> lastDragX.value = pos.x
            PointerEventType.Release -> lastDragX.value = null
            PointerEventType.Exit -> {
                state.cursorFrac = null
                lastDragX.value = null
            }
            else -> Unit
        }
    }
}
