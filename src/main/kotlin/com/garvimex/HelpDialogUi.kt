/*
 * Builds a modal help dialog and the collapsible entries shown inside it, using Compose.
 * HelpDialogFrame draws a fixed header with the title, an optional hint and a close icon. Below
 * that sits a scrolling, selectable body that the caller fills, and a full-width close button ends
 * the dialog. A click outside, the icon and the button all call the same onDismiss.
 * HelpAccordionItem holds no state of its own: the caller keeps the expanded flag and flips it in
 * onToggle, while the item animates its body and bullets in and out. All colours come from DS,
 * chosen by isDark.
 */
package com.garvimex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_close
import org.jetbrains.compose.resources.painterResource

@Composable
internal fun HelpDialogFrame(
    isDark: Boolean,
    title: String,
    onDismiss: () -> Unit,
    hint: String? = null,
    content: @Composable () -> Unit,
) {
    // The same scroll state goes to both the scrolling column and PlatformVerticalScrollbar, so
    // the scrollbar follows the content. It is remembered here, outside Dialog, so the offset
    // survives recompositions of the dialog content.
    val scroll = rememberScrollState()
    // Turning off the platform default width lets the fractional width and height modifiers on the
    // panel below take effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .fillMaxWidth(2f / 3f)
                    .fillMaxHeight(0.92f)
                    .widthIn(min = 320.dp, max = 560.dp)
                    .background(DS.surface(isDark), Radius.panelShape)
                    .border(1.dp, DS.border(isDark), Radius.panelShape)
                    .padding(horizontal = 22.dp, vertical = 18.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The title column takes weight 1f, so a long title wraps instead of pushing
                    // the close icon out of the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            title,
                            style = MaterialTheme.typography.titleLarge.copy(lineHeight = 30.sp),
                            fontWeight = FontWeight.SemiBold,
                            color = DS.textPrimary(isDark),
                        )
                        // The spacer is emitted only together with the hint, so a null hint leaves
                        // no gap under the title.
                        hint?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                it,
                                style = MaterialTheme.typography.labelSmall.copy(lineHeight = 18.sp),
                                color = DS.textMuted(isDark),
                            )
                        }
                    }
                    // The close icon and the bottom button both call onDismiss, the same callback
                    // the dialog gets for an outside dismiss request.
                    IconButton(onClick = onDismiss) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_close),
                            contentDescription = t(TrKey.DATA_CLOSE),
                            modifier = Modifier.size(22.dp),
                            tint = DS.textMuted(isDark),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Weight 1f gives this row all the height left after the header, the spacers and
                // the button. This keeps the button pinned at the bottom, and only the middle area
                // scrolls.
                Row(
                    Modifier
                        .weight(1f, fill = true)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // SelectionContainer lets the user select and copy the help text. Its weight
                    // inside the row leaves space for the scrollbar beside it.
                    SelectionContainer(Modifier.weight(1f).fillMaxHeight()) {
                        // The caller's content goes into a Column, so several composables passed
                        // in stack vertically.
                        Column(Modifier.fillMaxSize().verticalScroll(scroll)) { content() }
                    }
                    PlatformVerticalScrollbar(
                        modifier = Modifier.fillMaxHeight().padding(start = 4.dp),
                        scrollState = scroll,
                    )
                }
                Spacer(Modifier.height(14.dp))
                PrimaryButton(
                    text = t(TrKey.DATA_CLOSE),
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * The item does not track its own expanded state. If onToggle does not change the expanded value
 * the caller passes in, clicking the header has no visible effect.
 */
@Composable
internal fun HelpAccordionItem(
    isDark: Boolean,
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    showDividerBelow: Boolean,
    body: String? = null,
    bullets: List<String> = emptyList(),
) {
    // The interaction source is remembered across recompositions. Together with indication = null,
    // the header stays clickable but shows no ripple, and clip limits the click area to the card
    // shape.
    val rowInteraction = remember { MutableInteractionSource() }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(Radius.cardShape)
                .clickable(
                    interactionSource = rowInteraction,
                    indication = null,
                    onClick = onToggle,
                )
                .padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The minimum width of 14dp keeps the title from shifting sideways when the glyph
            // switches between the expanded and collapsed arrows.
            Text(
                text = if (expanded) "▼" else "▶",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = DS.blue600,
                modifier = Modifier.widthIn(min = 14.dp),
            )
            Text(
                title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall.copy(lineHeight = 22.sp),
                fontWeight = FontWeight.SemiBold,
                color = DS.textPrimary(isDark),
            )
        }
        // Opening expands over 220 ms while fading in over 200 ms. Closing is quicker, shrinking
        // over 180 ms while fading out over 160 ms.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(animationSpec = tween(220)) +
                fadeIn(animationSpec = tween(200)),
            exit = shrinkVertically(animationSpec = tween(180)) +
                fadeOut(animationSpec = tween(160)),
        ) {
            // Start padding of 28dp equals the header's 4dp padding plus the 14dp minimum arrow
            // width plus 10dp spacing. When the arrow is at its minimum width, the body lines up
            // with the title text.
            Column(
                Modifier.padding(start = 28.dp, end = 4.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Body and bullets are each optional. With a null body and an empty list,
                // expanding shows only the padding.
                body?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 24.sp),
                        color = DS.textMuted(isDark),
                    )
                }
                // Each bullet becomes its own Text with a "• " prefix. The 6dp column spacing
                // separates the bullets from each other and from the body.
                bullets.forEach { b ->
                    Text(
                        "• $b",
                        style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp),
                        color = DS.textMuted(isDark),
                    )
                }
            }
        }
        // Callers decide whether a divider appears, for example passing false on the last item.
        // The border colour is used at 55% alpha.
        if (showDividerBelow) {
            HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.55f))
        }
    }
}
