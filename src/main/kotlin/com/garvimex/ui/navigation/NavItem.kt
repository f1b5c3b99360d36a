/*
 * Draws the clickable entries of a navigation list: a bug-report entry and one entry per Screen.
 * Each has two layouts chosen by collapsed: an icon-only tile fixed at 40dp tall, or a row with
 * icon and label whose height follows its content. Both functions pass onClick straight to a
 * Surface, so the caller owns what a tap does and any selection state; nothing is stored here.
 * Label text comes from t with a TrKey, and the same string is reused as the icon's content
 * description, so the collapsed icon-only form still has a label for accessibility.
 */
package com.garvimex.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.Screen
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import org.jetbrains.compose.resources.painterResource

/**
 * Unlike NavItem there is no selected state: the background stays transparent in both layouts, and
 * one color, DS.textSub(isDark), tints both icon and label.
 */
@Composable
fun BugReportNavItem(isDark: Boolean, collapsed: Boolean, onClick: () -> Unit) {
    val painter = painterResource(Res.drawable.ic_alert_triangle)
    val iconColor = DS.textSub(isDark)
    // The collapsed tile gets a fixed 40dp height, the same as NavItem's collapsed tile, so
    // stacked entries line up in the narrow rail.
    if (collapsed) {
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp).height(40.dp),
            shape = Radius.cardShape,
            color = Color.Transparent,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(painter, t(TrKey.NAV_BUG_REPORT), Modifier.size(20.dp), tint = iconColor)
            }
        }
    } else {
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
            shape = Radius.cardShape,
            color = Color.Transparent,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(painter, t(TrKey.NAV_BUG_REPORT), Modifier.size(20.dp), tint = iconColor)
                // weight(1f) gives the label all row width left after the 20dp icon and the 10dp
                // gap.
                Text(t(TrKey.NAV_BUG_REPORT), modifier = Modifier.weight(1f), color = iconColor, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * isSelected drives three things: a DS.blue600 background instead of transparent, a white tint for
 * icon and label, and a SemiBold label in the expanded layout.
 */
@Composable
fun NavItem(screen: Screen, isSelected: Boolean, isDark: Boolean, collapsed: Boolean, showAttentionDot: Boolean = false, onClick: () -> Unit) {
    val attentionColor = DS.warningAmber
    val bgColor = if (isSelected) DS.blue600 else Color.Transparent
    // Selection wins over theme: a selected item is white in both themes; otherwise a dark theme
    // uses DS.textMutedDark and a light theme uses DS.textSubLight.
    val textColor = if (isSelected) Color.White else if (isDark) DS.textMutedDark else DS.textSubLight
    val iconPainter = painterResource(screen.iconRes)

    if (collapsed) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 2.dp)
                .height(40.dp),
            shape = Radius.cardShape,
            color = bgColor,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    painter = iconPainter,
                    contentDescription = t(screen.titleKey),
                    modifier = Modifier.size(20.dp),
                    tint = textColor,
                )
                // The dot is declared after the icon inside the Box, so it is drawn on top, pinned
                // to the top-end corner and inset 6dp from the top and 8dp from the end.
                if (showAttentionDot) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 6.dp, end = 8.dp)
                            .size(7.dp)
                            .background(attentionColor, CircleShape),
                    )
                }
            }
        }
    } else {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 2.dp),
            shape = Radius.cardShape,
            color = bgColor,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    painter = iconPainter,
                    contentDescription = t(screen.titleKey),
                    modifier = Modifier.size(20.dp),
                    tint = textColor,
                )
                // Font weight only changes here, because the collapsed layout shows no text.
                Text(
                    text = t(screen.titleKey),
                    modifier = Modifier.weight(1f),
                    color = textColor,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // As the last child after the weighted label, the 8dp dot sits at the row's right
                // edge; when the flag is false nothing takes its place, and the label widens.
                if (showAttentionDot) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(attentionColor, CircleShape),
                    )
                }
            }
        }
    }
}
