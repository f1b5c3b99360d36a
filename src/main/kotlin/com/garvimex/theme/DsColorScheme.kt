/*
 * Builds the light and dark Material 3 color schemes from DS tokens plus a few literal colors, and
 * exposes the window background color for each theme. The two builder functions are independent of
 * each other, and each call returns a new scheme. Callers choose one by theme. Any color role not
 * passed here keeps the default value of lightColorScheme or darkColorScheme.
 */
package com.garvimex.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** Фон окна (как background в схемах ниже). */
val backgroundLight = DS.bgLight
/**
 * Both window background values equal the background role of the matching scheme below. Changing
 * DS.bgLight or DS.bgDark therefore moves the window and the scheme together.
 */
val backgroundDark = DS.bgDark

/**
 * Маппинг DS-токенов на M3 ColorScheme.
 */
fun dsLightColorScheme() = lightColorScheme(
    // Accent
    primary = DS.blue600,
    onPrimary = Color.White,
    primaryContainer = DS.blue100,
    onPrimaryContainer = DS.blue700,

    // Sub-accent
    secondary = DS.green600,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCFCE7),
    onSecondaryContainer = Color(0xFF15803D),

    tertiary = DS.amber500,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFEF3C7),
    onTertiaryContainer = Color(0xFFD97706),

    // Background surfaces
    background = DS.bgLight,
    onBackground = DS.textPrimaryLight,
    surface = DS.surfaceLight,
    onSurface = DS.textPrimaryLight,
    surfaceVariant = DS.containerLight,
    onSurfaceVariant = DS.textMutedLight,

    // Semantic
    error = DS.red600,
    onError = Color.White,
    errorContainer = DS.red100,
    onErrorContainer = DS.red600,

    // Outline / Scrim
    outline = DS.borderLight,
    outlineVariant = Color(0xFFD1D5DB),
    scrim = Color.Black,

    // M3 surface tones
    surfaceContainerHighest = Color(0xFFD1D5DB),
    surfaceContainerHigh = Color(0xFFE5E7EB),
    surfaceContainer = DS.containerLight,
    surfaceContainerLow = DS.containerLight,
    surfaceContainerLowest = DS.surfaceLight,
)

/**
 * The dark scheme reverses the light one: accent containers use deep literal shades with light DS
 * tones on top of them. Here surfaceContainerLowest is the window background DS.bgDark, and
 * surfaceContainerLow matches surface.
 */
fun dsDarkColorScheme() = darkColorScheme(
    // Accent
    primary = DS.blue400,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E3A8A),
    onPrimaryContainer = DS.blue100,

    // Sub-accent
    secondary = DS.green400,
    onSecondary = Color(0xFF14532D),
    secondaryContainer = Color(0xFF14532D),
    onSecondaryContainer = DS.green400,

    tertiary = DS.amber400,
    onTertiary = Color(0xFF422006),
    tertiaryContainer = Color(0xFF422006),
    onTertiaryContainer = DS.amber400,

    // Background surfaces
    background = DS.bgDark,
    onBackground = DS.textPrimaryDark,
    surface = DS.surfaceDark,
    onSurface = DS.textPrimaryDark,
    surfaceVariant = DS.containerDark,
    onSurfaceVariant = DS.textMutedDark,

    // Semantic
    error = Color(0xFFF87171),
    onError = Color(0xFF450A0A),
    errorContainer = DS.red900bg,
    onErrorContainer = Color(0xFFF87171),

    // Outline / Scrim
    outline = DS.borderDark,
    outlineVariant = Color(0xFF3F3F46),
    scrim = Color.Black,

    // M3 surface tones
    surfaceContainerHighest = Color(0xFF52525B),
    surfaceContainerHigh = Color(0xFF3F3F46),
    surfaceContainer = DS.containerDark,
    surfaceContainerLow = DS.surfaceDark,
    surfaceContainerLowest = DS.bgDark,
)
