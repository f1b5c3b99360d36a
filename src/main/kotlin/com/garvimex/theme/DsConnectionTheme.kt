/*
 * Picks the connection badge's background, text and status dot colors from the connection state
 * and a dark-theme flag. All three functions take the same pair of arguments, and each when covers
 * every DsConnectionKind.
 */
package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/**
 * Цвета бейджа соединения по состоянию:
 *  • Connected    — green600
 *  • OfflineEcl   — blue
 *  • Disconnected — нейтральные container/muted
 */
object DsConnectionTheme {
    /**
     * Connected ignores isDark and uses green600 at 12% alpha in both themes.
     */
    fun background(isDark: Boolean, kind: DsConnectionKind): Color = when (kind) {
        com.garvimex.theme.DsConnectionKind.Connected -> DS.green600.copy(alpha = 0.12f)
        com.garvimex.theme.DsConnectionKind.OfflineEcl ->
            if (isDark) Color(0xFF1E3A5F).copy(alpha = 0.5f) else DS.blue100
        com.garvimex.theme.DsConnectionKind.Disconnected ->
            if (isDark) Color(0xFF3F3F46) else DS.containerLight
    }

    fun foreground(isDark: Boolean, kind: DsConnectionKind): Color = when (kind) {
        com.garvimex.theme.DsConnectionKind.Connected -> DS.green600
        com.garvimex.theme.DsConnectionKind.OfflineEcl -> if (isDark) DS.blue400 else DS.blue600
        com.garvimex.theme.DsConnectionKind.Disconnected ->
            if (isDark) DS.textMutedDark else DS.textMutedLight
    }

    // Точка статуса
    fun dot(isDark: Boolean, kind: DsConnectionKind): Color = when (kind) {
        com.garvimex.theme.DsConnectionKind.Connected -> Color(0xFF22C55E)
        com.garvimex.theme.DsConnectionKind.OfflineEcl -> if (isDark) DS.blue400 else DS.blue600
        // The Disconnected dot uses the dark muted text color even in the light theme, unlike
        // foreground, which switches by theme.
        com.garvimex.theme.DsConnectionKind.Disconnected -> DS.textMutedDark
    }
}
