/*
 * Draws three pieces of a device screen: a status pill that can open a selector, a help icon that
 * shows a tooltip following the cursor, and a checkbox row that can carry that help icon. The
 * badge picks its colors from the status and animates them on hover, but only while enabled. The
 * check row hands its tooltip text to the help icon. The icon keeps its own remembered hover and
 * position state. Nothing is shared between the pieces: callers own the status and checked values
 * and learn of changes through the callbacks.
 */
package com.garvimex.device.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_help
import org.jetbrains.compose.resources.painterResource
import kotlin.math.roundToInt

/**
 * Shows the status as a rounded pill; when enabled it becomes hoverable and clickable and calls
 * onClick, otherwise it is a passive label.
 */
@Composable
fun DeviceStatusSelectorBadge(
    status: DeviceStatus,
    isDark: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Each status yields a background, foreground and label. ON uses a 0.2 alpha tint in dark
    // theme and 0.1 in light. Any status not listed gets the same neutral colors as OFF.
    val (bg, fg, label) = when (status) {
        DeviceStatus.ON -> Triple(DS.green600.copy(alpha = if (isDark) 0.2f else 0.1f), DS.green600, status.localizedTitle())
        DeviceStatus.OFF -> Triple(DS.borderLight, DS.textMutedLight, status.localizedTitle())
        DeviceStatus.WAIT -> Triple(DS.amber500.copy(alpha = 0.15f), DS.amber500, status.localizedTitle())
        else -> Triple(DS.borderLight, DS.textMutedLight, status.localizedTitle())
    }
    // The interaction source is remembered so hover state survives recomposition. It is attached
    // through hoverable only when enabled, so a disabled badge never reports hovered.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // On hover the base background is replaced by the foreground at 0.16 alpha in light theme or
    // 0.24 in dark. When disabled the target is always the base background. The color animates
    // toward whichever target is current.
    val bgAnimated by animateColorAsState(
        targetValue = when {
            !enabled -> bg
            hovered -> fg.copy(alpha = if (isDark) 0.24f else 0.16f)
            else -> bg
        },
        label = "status_badge_bg"
    )
    // The border goes from 0.22 to 0.42 foreground alpha on hover and is transparent when
    // disabled, so a disabled badge loses its outline.
    val borderAnimated by animateColorAsState(
        targetValue = when {
            !enabled -> Color.Transparent
            hovered -> fg.copy(alpha = 0.42f)
            else -> fg.copy(alpha = 0.22f)
        },
        label = "status_badge_border"
    )

    // Clip comes first so the click indication stays inside the rounded shape. Padding comes after
    // clickable, so the padded area also accepts clicks.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bgAnimated, RoundedCornerShape(20.dp))
            .border(1.dp, borderAnimated, RoundedCornerShape(20.dp))
            .then(
                if (enabled) {
                    Modifier
                        .hoverable(interactionSource)
                        .clickable(onClick = onClick)
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(fg))
        Text(
            text = label,
            color = fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        // The trailing glyph is a down arrow when the badge can be clicked and a faded dot when it
        // cannot.
        Text(
            text = if (enabled) "▾" else "•",
            color = fg.copy(alpha = if (enabled) 0.85f else 0.5f),
            fontSize = 11.sp
        )
    }
}

/** Курсор-tooltip для инфо у чекбоксов. */
@Composable
internal fun DeviceHoverTooltipHelpIcon(
    tooltip: String,
    isDark: Boolean
) {
    // Both values are remembered for each icon. tipLocal holds the last pointer position in
    // pixels, relative to the 22 dp hit box.
    var showTip by remember { mutableStateOf(false) }
    var tipLocal by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    Box {
        Box(
            modifier = Modifier
                .size(22.dp)
                .pointerInput(Unit) {
                    // Keyed on Unit, the loop starts once and is not restarted on recomposition.
                    // It reads events in the Initial pass and never consumes them, so clicks still
                    // reach other handlers. Event types other than Enter, Exit and Move are
                    // ignored.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            when (event.type) {
                                PointerEventType.Enter -> showTip = true
                                PointerEventType.Exit -> showTip = false
                                PointerEventType.Move -> {
                                    // For a mouse hover there is one pointer, so the first change
                                    // holds the cursor position.
                                    tipLocal = event.changes.first().position
                                }
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(Res.drawable.ic_help),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = DS.textMuted(isDark)
            )
        }
        if (showTip) {
            // Попап смещён от позиции курсора
            val dx = with(density) { 10.dp.roundToPx() }
            val dy = with(density) { 8.dp.roundToPx() }
            // Example at density 2: dx is 20 and dy is 16, so a cursor at (5.4, 11.6) puts the
            // popup's top-left at (25, 28) pixels from the outer Box's top-left.
            val x = tipLocal.x.roundToInt() + dx
            val y = tipLocal.y.roundToInt() + dy
            // Because it is not focusable, the popup does not take keyboard focus from the screen.
            // Outside clicks do not close it, so it hides only on pointer Exit or a platform
            // dismiss request, and both of these reset showTip.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(x, y),
                onDismissRequest = { showTip = false },
                properties = PopupProperties(
                    focusable = false,
                    dismissOnClickOutside = false
                )
            ) {
                // The fill is chosen by the isDark flag and the text color is fixed, rather than
                // taken from MaterialTheme colors.
                Surface(
                    shape = Radius.cardShape,
                    color = if (isDark) Color(0xFF3F3F46) else Color(0xFF1F2937),
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp
                ) {
                    // The text wraps once it reaches 280 dp.
                    Text(
                        text = tooltip,
                        modifier = Modifier
                            .padding(horizontal = 10.dp, vertical = 7.dp)
                            .widthIn(max = 280.dp),
                        color = Color(0xFFF4F4F5),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/** Чекбокс — через [DsCheckbox] из дизайн-системы. */
@Composable
internal fun DeviceDsCheckRow(
    checked: Boolean,
    label: String,
    onChange: (Boolean) -> Unit,
    isDark: Boolean,
    infoTooltip: String? = null
) {
    // The label Text has no click handler, so only the checkbox itself toggles and reports the new
    // value through onChange.
    Row(
        Modifier.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        DsCheckbox(checked = checked, onCheckedChange = onChange, modifier = Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(8.dp))
        Text(label, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
        // With a null tooltip, both the 4 dp spacer and the icon are left out, so no trailing gap
        // follows the label.
        if (infoTooltip != null) {
            Spacer(Modifier.width(4.dp))
            DeviceHoverTooltipHelpIcon(tooltip = infoTooltip, isDark = isDark)
        }
    }
}
