/*
 * Shows a labelled, scrollable column of every integer in range and highlights the one equal to
 * value. Taps go out through onSelect, and the highlight moves only when the caller passes a new
 * value back. The list state starts at the selected index, and an effect scrolls again whenever
 * value or range changes.
 */
package com.garvimex.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

@Composable
internal fun TimeWheelColumn(
    label: String,
    range: IntRange,
    value: Int,
    onSelect: (Int) -> Unit,
    isDark: Boolean,
) {
    // The start index is clamped into the range, so range 0..23 with value 30 starts at index 23.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (value - range.first).coerceAtLeast(0).coerceAtMost(range.count() - 1),
    )
    // Прокручиваем список к выбранному значению при его изменении
    LaunchedEffect(value, range) {
        val idx = (value - range.first).coerceIn(0, range.count() - 1)
        // Scrolls so the item two places before the selection is first, keeping earlier values
        // visible above it; for range 0..59 and value 5, index 5 scrolls to item 3, while values 0
        // and 1 both scroll to item 0.
        listState.scrollToItem((idx - 2).coerceAtLeast(0))
    }

    Column(
        modifier = Modifier.width(76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            modifier = Modifier.padding(bottom = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
        )
        Box(
            modifier = Modifier
                .height(200.dp)
                .fillMaxWidth()
                .clip(Radius.cardShape)
                .background(DS.container(isDark)),
        ) {
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(0.dp),
                contentPadding = PaddingValues(vertical = 72.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Keys are list indices, and each row's value is range.first plus the index, so in
                // range 1..12 index 0 shows 1.
                items(range.count(), key = { it }) { i ->
                    val v = range.first + i
                    // The highlight compares against the value parameter, not a local state, so a
                    // tap changes nothing on screen until the caller updates value.
                    val isSelected = v == value
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .clickable { onSelect(v) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "$v",
                            style = MaterialTheme.typography.bodyLarge,
                            color = if (isSelected) {
                                DS.accentPrimary(isDark)
                            } else {
                                DS.textPrimary(isDark)
                            },
                        )
                    }
                }
            }
        }
    }
}
