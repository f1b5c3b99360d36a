/*
 * Draws a desktop vertical scrollbar tied to a scroll position. Each overload wraps its state in a
 * remembered scrollbar adapter and passes the caller's modifier through unchanged.
 */
package com.garvimex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun PlatformVerticalScrollbar(
    modifier: Modifier,
    scrollState: ScrollState,
) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier,
    )
}

/**
 * Same as the overload above, but the adapter reads a lazy list's state, so one function name
 * serves both kinds of scroll container.
 */
@Composable
fun PlatformVerticalScrollbar(
    modifier: Modifier,
    lazyListState: LazyListState,
) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(lazyListState),
        modifier = modifier,
    )
}
