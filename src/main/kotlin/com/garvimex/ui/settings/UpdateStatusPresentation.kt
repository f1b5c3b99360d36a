/*
 * Bundles an icon string, display text and a Compose Color into one value that only code in this
 * file can use.
 */
package com.garvimex.ui.settings

import androidx.compose.ui.graphics.Color

private data class UpdateStatusPresentation(
    val icon: String,
    val text: String,
    val color: Color,
)
