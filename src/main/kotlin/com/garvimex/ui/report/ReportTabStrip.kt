/*
 * Renders a report's tab switcher whose form is chosen from the width that BoxWithConstraints
 * measures. Below 720 dp it is a read-only dropdown field listing the tabs. From 720 dp up to just
 * under 940 dp it is a horizontally scrolling row of chips. At 940 dp and wider it is a row of
 * equal-width, single-line chips. The caller owns both the selected index and the menu's open
 * state, and receives changes through onTabSelected and onMenuExpandedChange. In every layout the
 * index reported back is the tab's position in tabs.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.Radius

/**
 * This is a strict bound: at exactly 720 dp the strip already uses the scrolling row, not the
 * dropdown.
 */
internal val ReportTabStripDropdownMaxWidth = 720.dp

/**
 * Полоса вкладок отчёта: уже [ReportTabStripDropdownMaxWidth] — выпадающий список,
 * уже 940 dp — прокручиваемый ряд вкладок, иначе ряд вкладок с весами (по [BoxWithConstraints]).
 */
@Composable
internal fun ReportTabStrip(
    tabs: List<String>,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    isDark: Boolean,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // maxWidth comes from the incoming constraints, so the layout is chosen again whenever the
    // available width changes, and all three layouts share this rounded container background.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(DS.container(isDark), Radius.cardShape),
    ) {
        // The two flags never both hold, so the when below picks exactly one layout. At 600 dp
        // only the dropdown flag is true, at 800 dp only compactTabs, and at 1000 dp neither,
        // which falls to the weighted row.
        val useTabDropdown = maxWidth < ReportTabStripDropdownMaxWidth
        val compactTabs = maxWidth < 940.dp && !useTabDropdown

        when {
            useTabDropdown -> {
                ExposedDropdownMenuBox(
                    expanded = menuExpanded,
                    onExpandedChange = onMenuExpandedChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                ) {
                    // An out-of-range selectedTab falls back to the first label, and with an empty
                    // tabs list first() throws NoSuchElementException. The field is read-only and
                    // its onValueChange ignores input, so it serves only as the menu's anchor.
                    DsCompactOutlinedField(
                        value = tabs.getOrElse(selectedTab) { tabs.first() },
                        onValueChange = {},
                        isDark = isDark,
                        readOnly = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
                        textStyle = MaterialTheme.typography.bodySmall,
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpanded)
                        },
                    )
                    // The menu opens and closes only when the caller passes a new menuExpanded,
                    // because dismissal just asks for false through the callback.
                    ExposedDropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { onMenuExpandedChange(false) },
                    ) {
                        // Selecting an item reports its index first and then asks for the menu to
                        // close.
                        tabs.forEachIndexed { index, tab ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = tab,
                                        color = DS.textPrimary(isDark),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                },
                                onClick = {
                                    onTabSelected(index)
                                    onMenuExpandedChange(false)
                                },
                            )
                        }
                    }
                }
            }

            // Each chip is at least 120 dp wide, so a strip scrolls once the chips outgrow it. For
            // example, 7 tabs need 7 × 120 dp plus 6 gaps of 4 dp, which is 864 dp, more than an
            // 800 dp strip can show.
            compactTabs -> {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    tabs.forEachIndexed { index, tab ->
                        ReportTabChip(
                            label = tab,
                            selected = index == selectedTab,
                            isDark = isDark,
                            onClick = { onTabSelected(index) },
                            modifier = Modifier.widthIn(min = 120.dp),
                        )
                    }
                }
            }

            else -> {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // weight(1f) gives each chip an equal share of the width left after the 4 dp
                    // gaps, and singleLine keeps labels from wrapping in these narrower slots.
                    tabs.forEachIndexed { index, tab ->
                        ReportTabChip(
                            label = tab,
                            selected = index == selectedTab,
                            isDark = isDark,
                            onClick = { onTabSelected(index) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The selected chip gets a blue fill with white semibold text, and the others stay transparent
 * with muted text. The vertical padding is applied after clickable, so it lies inside the touch
 * area.
 */
@Composable
private fun ReportTabChip(
    label: String,
    selected: Boolean,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .background(if (selected) DS.blue600 else Color.Transparent, Radius.chipShape)
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Without singleLine there is no line cap, so long labels in the scrolling row wrap
        // instead of being cut off.
        Text(
            text = label,
            color = if (selected) Color.White else DS.textMuted(isDark),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
