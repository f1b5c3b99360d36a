/*
 * Draws a compact stat card with a muted title of up to two lines over a semibold value of up to
 * five lines, filling the space the caller's modifier allows and picking colors from isDark.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

@Composable
fun ReportStatChip(title: String, value: String, isDark: Boolean, modifier: Modifier) {
    // The background is applied before the padding, so the card color also fills the padded area;
    // fillMaxHeight stretches the chip to whatever height its container sets.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(DS.container(isDark), Radius.cardShape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Past five lines the value is clipped, while the title is ellipsized; the text is white
        // on dark and DS.textPrimaryLight otherwise.
        Text(
            value,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = if (isDark) Color.White else DS.textPrimaryLight,
            maxLines = 5,
            overflow = TextOverflow.Clip,
        )
    }
}
