/*
 * Collects the date-picker theme values from the shared DS, Radius and Dimens tokens.
 * ProfileColors is filled once for dark and once for light. LightDateTimePickerColors reads its
 * chrome and calendar surface from the light set only. CornerRadius, Dimensions and Elevation
 * re-expose radius and spacing tokens and an 8 dp elevation under picker names.
 */
package com.garvimex.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Цвета календаря выбора даты: black — текст, mediumGray — вторичный текст, white — текст на
 * акценте, chrome — фон карточки, sbBg — отметка «сегодня», iconTintPrimary — выбранный день.
 */
class ProfileColors(
    val black: Color,
    val mediumGray: Color,
    val white: Color,
    val chrome: Color,
    val sbBg: Color,
    val iconTintPrimary: Color,
)

val DarkProfileColors = ProfileColors(DS.textPrimaryDark, DS.textMutedDark, Color.White, DS.surfaceDark, DS.containerDark, DS.blue400)
val LightProfileRefined = ProfileColors(DS.textPrimaryLight, DS.textMutedLight, Color.White, DS.surfaceLight, DS.containerLight, DS.blue600)

object LightDateTimePickerColors {
    val CHROME = LightProfileRefined.chrome
    val CALENDAR_SURFACE = LightProfileRefined.sbBg
}

object CornerRadius {
    val M = Radius.panel
    val S = Radius.chip
}

/** Aliases of the Dimens values, like [Spacing]. */
object Dimensions {
    val spaceXs = Dimens.xs
    val spaceMd = Dimens.md
}

object Elevation {
    val L = 8.dp
}
