/*
 * Suspends while the toolbar scroll jumps back to position zero, with no animation.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.ScrollState

internal suspend fun resetToolbarScroll(toolbarScroll: ScrollState) {
    toolbarScroll.scrollTo(0)
}
