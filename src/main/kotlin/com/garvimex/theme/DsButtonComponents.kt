/*
 * Provides composable buttons and a toggle chip that take their colors from an isDark flag passed
 * in by the caller, not from the current theme. Some of them remember a MutableInteractionSource
 * and collect hover and pressed state from it, so each change of those states recomposes the
 * control with new colors. Controls built on a clickable Surface use indication = null, so the
 * color change is their only press feedback. The others wrap Material3 Button and set their colors
 * through ButtonDefaults.buttonColors. Callers own the selected and enabled state and the click
 * handlers; none of these functions stores them.
 */
package com.garvimex.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

/**
 * Toggle chip.
 * selected → accent border + tinted bg + accent text; not selected → neutral control border.
 */
@Composable
fun SettingsToggleChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // remember keeps one interaction source across recompositions; a fresh source on each pass
    // would restart the hover and pressed collectors and lose their current state.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val accent = DS.blue600
    val borderColor = if (selected) accent else DS.border(isDark)
    // Selection is checked before interaction, so a selected chip keeps its accent tint under the
    // pointer. In dark mode a selected chip gets the accent at 0.26 alpha, and a hovered
    // unselected one gets white at 0.07 alpha.
    val containerColor = when {
        selected      -> if (isDark) accent.copy(alpha = 0.26f) else accent.copy(alpha = 0.11f)
        isPressed || isHovered -> if (isDark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.045f)
        else          -> if (isDark) Color(0xFF18181B) else Color.White
    }
    // Only the label and the border change with selection; the chip's size and padding stay the
    // same, so toggling does not shift the layout.
    val labelColor = if (selected) accent else DS.textPrimary(isDark)

    // The clickable gets the same interaction source that feeds isHovered and isPressed, and
    // indication = null removes the ripple. The minimum height of 36 dp still lets the padding and
    // the text grow the chip.
    Surface(
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(Radius.controlShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        shape = Radius.controlShape,
        color = containerColor,
        border = BorderStroke(1.dp, borderColor),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // The 14 dp horizontal and 9 dp vertical inset sets the chip's width from the label
        // length.
        Box(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps a long label on a single line, so the chip does not grow taller.
            Text(text = text, color = labelColor, maxLines = 1, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Primary CTA button (filled blue) */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    // Hover and press feedback comes from Button's own ripple. Disabled colors are the enabled
    // ones at 0.4 alpha for the container and 0.6 for the content.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Dimens.buttonMinHeight),
        enabled = enabled,
        shape = Radius.controlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor      = DS.blue600,
            contentColor        = Color.White,
            disabledContainerColor = DS.blue600.copy(alpha = 0.4f),
            disabledContentColor   = Color.White.copy(alpha = 0.6f),
        ),
        contentPadding = contentPadding,
    ) {
        // With no icon, the label is the only child. With one, a 16 dp decorative icon and a 6 dp
        // gap come before the label.
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}

/** Secondary button (neutral) */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    // The source is passed to Button below, so Button's own hover tracking also drives the
    // container color chosen here.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // The disabled check comes first so hover cannot change a disabled button. The disabled and
    // resting colors are the same, and disabledContainerColor then applies 0.4 alpha to that
    // value.
    val containerColor = when {
        !enabled -> if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)
        isHovered -> if (isDark) Color(0xFF52525B) else Color(0xFFD1D5DB)
        else      -> if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)
    }
    // The label color depends only on the theme; the disabled label uses it at 0.4 alpha.
    val labelColor = if (isDark) Color(0xFFE4E4E7) else Color(0xFF374151)

    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Dimens.buttonMinHeight),
        enabled = enabled,
        shape = Radius.controlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor      = containerColor,
            contentColor        = labelColor,
            disabledContainerColor = containerColor.copy(alpha = 0.4f),
            disabledContentColor   = labelColor.copy(alpha = 0.4f),
        ),
        contentPadding = contentPadding,
        interactionSource = interactionSource,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
            // Same 16 dp icon and 6 dp gap as PrimaryButton, so both button kinds line up when
            // shown side by side.
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}

/** Destructive button (red) */
@Composable
fun DangerButton(
    text: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    // Dark mode uses a translucent red fill with a lighter red label. Light mode uses a white fill
    // with a red label and a pink border.
    val bgColor = if (isDark) DS.red600.copy(alpha = 0.15f) else Color.White
    val fgColor = if (isDark) Color(0xFFF87171) else DS.red600
    val bdColor = if (isDark) DS.red600.copy(alpha = 0.4f) else Color(0xFFFCA5A5)

    // Button's enabled flag is left at its default, so this button is always enabled. The outlined
    // border is copied with a SolidColor brush so that its stroke uses bdColor instead of the
    // default outline color.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Dimens.buttonMinHeight),
        shape = Radius.controlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = bgColor,
            contentColor   = fgColor,
        ),
        border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
            brush = androidx.compose.ui.graphics.SolidColor(bdColor),
        ),
        contentPadding = contentPadding,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}

/** Compact primary button */
@Composable
fun CompactPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A fixed height, unlike the minimum height of the full-size buttons, keeps compact buttons a
    // uniform size. Because the padding is horizontal only, the label is centered vertically
    // within that height.
    Button(
        onClick = onClick,
        modifier = modifier.height(Dimens.buttonCompactHeight),
        enabled = enabled,
        shape = Radius.chipShape,
        colors = ButtonDefaults.buttonColors(
            containerColor      = DS.blue600,
            contentColor        = Color.White,
            disabledContainerColor = DS.blue600.copy(alpha = 0.4f),
            disabledContentColor   = Color.White.copy(alpha = 0.6f),
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
    ) {
        Text(text, style = MaterialTheme.typography.labelSmall)
    }
}

/** Compact secondary button */
@Composable
fun CompactSecondaryButton(
    text: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The colors per theme match SecondaryButton's resting state. There is no hover tracking here,
    // and disabled states use 0.45 alpha.
    val bgColor = if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)
    val fgColor = if (isDark) Color(0xFFE4E4E7) else Color(0xFF374151)

    Button(
        onClick = onClick,
        modifier = modifier.height(Dimens.buttonCompactHeight),
        enabled = enabled,
        shape = Radius.chipShape,
        colors = ButtonDefaults.buttonColors(
            containerColor      = bgColor,
            contentColor        = fgColor,
            disabledContainerColor = bgColor.copy(alpha = 0.45f),
            disabledContentColor   = fgColor.copy(alpha = 0.45f),
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
    ) {
        Text(text, style = MaterialTheme.typography.labelSmall)
    }
}

/** Full-width row for dialog buttons with one spacing source. */
@Composable
fun DialogButtonRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(Dimens.sm),
    content: @Composable RowScope.() -> Unit,
) {
    // fillMaxWidth is added after the caller's modifier, so the row always spans its parent.
    // Children are spaced Dimens.sm apart unless the caller passes another arrangement.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Outlined primary button with hover/pressed feedback */
@Composable
fun PrimaryOutlineButton(
    text: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    enabled: Boolean = true,
) {
    // The same interaction source feeds the clickable below and both collected states, like in
    // SettingsToggleChip.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()

    // The label and icon color depends only on the theme, with the lighter blue in dark mode for
    // contrast.
    val contentColor = if (isDark) DS.blue400 else DS.blue600
    // Branches are checked in order: disabled, then hovered or pressed, then theme. An enabled
    // resting button in dark mode gets blue600 at 0.5 alpha; hovering it gives full blue600.
    val borderColor = when {
        !enabled -> DS.border(isDark).copy(alpha = 0.5f)
        isPressed || isHovered -> DS.blue600
        isDark   -> DS.blue600.copy(alpha = 0.5f)
        else     -> DS.blue600.copy(alpha = 0.4f)
    }
    // Pressed and hovered share one fill, 0.20 alpha in dark and 0.12 in light. This is stronger
    // than the resting 0.14 and 0.07.
    val containerColor = when {
        !enabled -> if (isDark) DS.blue600.copy(alpha = 0.08f) else DS.blue600.copy(alpha = 0.04f)
        isPressed -> if (isDark) DS.blue600.copy(alpha = 0.20f) else DS.blue600.copy(alpha = 0.12f)
        isHovered -> if (isDark) DS.blue600.copy(alpha = 0.20f) else DS.blue600.copy(alpha = 0.12f)
        else      -> if (isDark) DS.blue600.copy(alpha = 0.14f) else DS.blue600.copy(alpha = 0.07f)
    }

    // Passing enabled to clickable makes a disabled button ignore clicks while it still draws.
    // Surface has no disabled styling of its own, so the dimming is applied manually below.
    Surface(
        modifier = modifier
            .heightIn(min = Dimens.buttonMinHeight)
            .clip(Radius.controlShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        shape   = Radius.controlShape,
        color   = containerColor,
        border  = BorderStroke(1.dp, borderColor),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon tint follows the same rule as the label: contentColor when enabled, and the
            // same color at 0.5 alpha when disabled.
            if (icon != null) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (enabled) contentColor else contentColor.copy(alpha = 0.5f),
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text,
                color = if (enabled) contentColor else contentColor.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
