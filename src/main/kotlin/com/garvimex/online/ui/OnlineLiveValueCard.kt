/*
 * Draws one fixed-height card for a live reading, tinted with the caller's accent color, showing a
 * name, a large value, a unit line and optional min/max bounds. The single flag isNa, derived from
 * the incoming value string, drives every branch. When it is set, the value is swapped for a
 * localized placeholder in a muted, smaller font, the unit slot shows a disconnected label, and
 * the bounds row is hidden. The unit and bounds sit in fixed 18 dp boxes, so the card keeps the
 * same layout whichever branch is taken.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS

/**
 * All values arrive as preformatted strings. The card fixes its own height at 156 dp and takes
 * width and placement only from the required modifier.
 */
@Composable
fun OnlineLiveValueCard(
    name: String,
    unit: String,
    value: String,
    minVal: String?,
    maxVal: String?,
    accentColor: Color,
    modifier: Modifier,
    isDark: Boolean
) {
    // The three labels are looked up again on every recomposition. naValue replaces the raw value
    // text when the reading is missing.
    val naValue = t(TrKey.COMMON_NA); val minPrefix = t(TrKey.COMMON_MIN); val maxPrefix = t(TrKey.COMMON_MAX)
    // The exact, case-sensitive literal "n/a" is compared, so "N/A" or " n/a" would be drawn as an
    // ordinary value.
    val isNa = value == "n/a"

    // Background and border are applied before padding, so they cover the full card while the 16
    // dp inset applies only to the content.
    Column(
        modifier = modifier
            .height(156.dp)
            .background(accentColor.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .border(1.dp, accentColor.copy(alpha = 0.20f), RoundedCornerShape(10.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Name — wraps up to 2 lines before truncating
        Text(
            name,
            color = accentColor,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // Value — big and bold, or the n/a placeholder
        Text(
            text = if (isNa) naValue else value,
            color = if (isNa) DS.textMuted(isDark) else accentColor,
            fontSize = if (isNa) 22.sp else 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            lineHeight = 36.sp
        )
        // Unit — fixed-height slot so it doesn't shift when absent
        Box(Modifier.height(18.dp), contentAlignment = Alignment.Center) {
            // A missing reading replaces the unit with the disconnected label rather than leaving
            // the slot blank.
            if (isNa) {
                Text(
                    t(TrKey.ONLINE_SENSOR_DISCONNECTED),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark)
                )
            } else {
                // An empty unit string still occupies the 18 dp slot.
                Text(unit, style = MaterialTheme.typography.bodySmall, color = accentColor.copy(alpha = 0.70f))
            }
        }
        // This adds to the column's 4 dp spacing, giving 6 dp above the bounds slot.
        Spacer(Modifier.height(2.dp))
        // Min / Max — fixed-height slot
        Box(Modifier.height(18.dp), contentAlignment = Alignment.Center) {
            // If neither bound is given, or the reading is n/a, the box stays empty but keeps its
            // height.
            if (!isNa && (minVal != null || maxVal != null)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each bound is shown independently. For example, minVal "3.1" with maxVal
                    // null shows only "<min prefix>: 3.1".
                    if (minVal != null) {
                        Text("$minPrefix: $minVal", style = MaterialTheme.typography.labelSmall, color = accentColor.copy(alpha = 0.65f))
                    }
                    if (maxVal != null) {
                        Text("$maxPrefix: $maxVal", style = MaterialTheme.typography.labelSmall, color = accentColor.copy(alpha = 0.65f))
                    }
                }
            }
        }
    }
}
