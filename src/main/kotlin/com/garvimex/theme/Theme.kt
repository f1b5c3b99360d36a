/*
 * Reads a stored "theme" flag, keeps it in a MutableState exposed through LocalThemeIsDark, and
 * uses it to pick the dark or light Material colour scheme around a Surface. Descendants can read
 * or flip that state to switch the scheme.
 */
package com.garvimex.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.russhwolf.settings.Settings

private val LightColorScheme = dsLightColorScheme()
private val DarkColorScheme = dsDarkColorScheme()

/**
 * Without a provider, the default gives a new state set to true.
 */
val LocalThemeIsDark: ProvidableCompositionLocal<MutableState<Boolean>> =
    compositionLocalOf { mutableStateOf(true) }

@Composable
fun AppTheme(
    onThemeChanged: @Composable (isDark: Boolean) -> Unit,
    content: @Composable () -> Unit
) {
    // Missing "theme" key yields false, i.e. the light scheme.
    val settings = Settings()
    val systemIsDark = settings.getBoolean("theme", false)
    // Keyed on the stored value, so a toggle made through the state survives recomposition until
    // the stored flag itself changes.
    val isDarkState = remember(systemIsDark) {
        mutableStateOf(systemIsDark)
    }
    CompositionLocalProvider(LocalThemeIsDark provides isDarkState) {
        val isDark by isDarkState
        // Runs on each recomposition of this scope with the current flag.
        onThemeChanged(isDark)
        MaterialTheme(
            colorScheme = if (isDark) DarkColorScheme else LightColorScheme
        ) {
            Surface(content = content)
        }
    }
}
