/*
 * Composable pieces for a data screen: an empty-state card with a load button, a table header cell
 * that can show sort state, and two bordered info chips. Colors come from DS and are chosen by the
 * isDark flag each caller passes in, and visible strings come from t with TrKey keys. The header
 * cell is a RowScope extension, so it must be placed directly inside a Row. Its only state is a
 * remembered interaction source that drives hover styling.
 */
package com.garvimex.ui.data

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * The card keeps no loading state of its own, so whatever onLoad triggers has to replace this card
 * for it to go away.
 */
@Composable
fun EmptyDataCard(
    isDark: Boolean,
    onLoad: () -> Unit,
) {
    // fillMaxSize lets the card center within whatever space the parent gives it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        AppCard(isDark = isDark) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = t(TrKey.DATA_EMPTY_TITLE),
                    style = MaterialTheme.typography.titleMedium,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = t(TrKey.DATA_EMPTY_HINT),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
                // onLoad is passed through unchanged, so every tap calls it again, with no
                // debounce.
                PrimaryButton(
                    text = t(TrKey.DATA_EMPTY_LOAD),
                    onClick = onLoad,
                )
            }
        }
    }
}

/**
 * The weight is shared against sibling cells in the same Row, so weights 2 and 1 give two-thirds
 * and one-third of the spare width.
 */
@Composable
fun RowScope.DataTableHeaderCell(
    text: String,
    weight: Float,
    color: Color = Color.White,
    sortDirection: Int? = null,
    onClick: (() -> Unit)? = null,
) {
    // Remembered so hover state survives recomposition rather than resetting on every frame.
    val interactionSource = remember { MutableInteractionSource() }
    // This only becomes true when hoverable is attached below, which happens for clickable headers
    // alone, so non-clickable headers never read as hovered.
    val hovered by interactionSource.collectIsHoveredAsState()
    val isSortable = onClick != null
    val isActiveSort = sortDirection != null
    // An active sort outranks hover, so a sorted column keeps its stronger 0.16 fill while
    // hovered.
    val bg = when {
        isActiveSort -> Color.White.copy(alpha = 0.16f)
        hovered && isSortable -> Color.White.copy(alpha = 0.10f)
        else -> Color.Transparent
    }
    // The border uses the same precedence as the fill: 0.35 alpha when sorted, 0.24 when a
    // sortable header is hovered.
    val border = when {
        isActiveSort -> Color.White.copy(alpha = 0.35f)
        hovered && isSortable -> Color.White.copy(alpha = 0.24f)
        else -> Color.Transparent
    }
    // Clip comes before clickable so the click feedback stays inside the chip shape. Padding comes
    // last, so it lies inside the clickable area. Non-clickable cells get no padding, so their
    // text sits 6dp further left than text in clickable cells.
    Row(
        modifier = Modifier
            .weight(weight)
            .then(
                if (onClick != null) Modifier
                    .clip(Radius.chipShape)
                    .background(bg, Radius.chipShape)
                    .border(1.dp, border, Radius.chipShape)
                    .hoverable(interactionSource = interactionSource)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 6.dp, vertical = 4.dp)
                else Modifier
            ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1 and fill false, a long label shrinks and ends in an ellipsis so the sort
        // indicator keeps its space, while a short label does not stretch across the cell.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = color,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The indicator shows whenever sortDirection is non-null, even without onClick, but the
        // chip background and border only apply to clickable headers.
        if (isActiveSort) {
            // Only 1 gives the up arrow; any other non-null value, such as -1 or 0, gives the down
            // arrow.
            val indicator = when (sortDirection) {
                1 -> "▴"
                else -> "▾"
            }
            // The indicator pill always uses a white 0.22 fill on the micro shape, whatever text
            // color was passed.
            Box(
                modifier = Modifier
                    .background(Color.White.copy(alpha = 0.22f), Radius.microShape)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = indicator,
                    style = MaterialTheme.typography.labelSmall,
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Label and value are joined with a colon, so label "Rows" and value "120" show as "Rows: 120".
 */
@Composable
fun DataMetaChip(
    iconRes: DrawableResource,
    label: String,
    value: String,
    isDark: Boolean,
) {
    // Styling matches DataMonoInfoChip, so both chips must change together to stay consistent.
    Row(
        modifier = Modifier
            .background(
                color = if (isDark) DS.containerDark.copy(alpha = 0.94f) else Color(0xFFF0F2F5),
                shape = RoundedCornerShape(7.dp),
            )
            .border(1.dp, DS.border(isDark), RoundedCornerShape(7.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription, so accessibility services skip it and read only
        // the text.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = DS.textMuted(isDark),
        )
        Text(
            text = "$label: $value",
            style = MaterialTheme.typography.labelSmall,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Uses the same container styling as DataMetaChip but shows a single caller-built string with no
 * icon.
 */
@Composable
fun DataMonoInfoChip(
    text: String,
    isDark: Boolean,
) {
    Row(
        modifier = Modifier
            .background(
                color = if (isDark) DS.containerDark.copy(alpha = 0.94f) else Color(0xFFF0F2F5),
                shape = RoundedCornerShape(7.dp),
            )
            .border(1.dp, DS.border(isDark), RoundedCornerShape(7.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // No maxLines is set, so long text wraps inside the chip instead of being cut off.
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
        )
    }
}
