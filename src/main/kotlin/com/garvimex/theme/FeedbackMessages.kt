/*
 * Sorts free-text status messages into a tone by matching Russian and English keywords, then turns
 * a tone into colours from the DS palette. A caller classifies a message first and passes the tone
 * to the plain text-colour function or to the banner function. Only the Neutral tone depends on
 * dark mode.
 */
package com.garvimex.theme

import androidx.compose.ui.graphics.Color

fun feedbackMessageTone(message: String): FeedbackMessageTone {
    // Trimming and lowercasing make every check ignore case, and let startsWith and endsWith work
    // despite stray whitespace.
    val s = message.trim().lowercase()
    if (s.isEmpty()) return FeedbackMessageTone.Neutral
    // Error is checked before Warning and Success, so mixed messages resolve to Error; for example
    // "Export failed: no data" is Error, not Warning.
    if (s.startsWith("ошибка") || s.startsWith("error") ||
        s.contains("ошибка:") || s.contains("error:") ||
        s.contains("не выполнено") ||
        s.contains("failed") ||
        s.contains("exception") ||
        s.contains("исключен")
    ) {
        return FeedbackMessageTone.Error
    }
    if (s.contains("нет данных") || s.contains("no data") ||
        s.contains("загрузите с устройства") || s.contains("load from device") ||
        s.contains("отменено") || s.contains("отменена") || s.contains("отменён") ||
        s.contains("canceled") || s.contains("cancelled")
    ) {
        return FeedbackMessageTone.Warning
    }
    // The space-prefixed " created" and " applied" match mid-message only after a space, while
    // endsWith also catches them at the very end; "неуспеш" is excluded because that negated form
    // contains "успешно".
    if (s.contains("сформирован") || s.contains(" created") || s.endsWith("created") ||
        s.contains("применены") || s.contains(" applied") || s.endsWith("applied") ||
        s.startsWith("сохранено") ||
        s.startsWith("saved:") || s.contains("saved: ") ||
        s.contains("готово") ||
        (s.contains("успешно") && !s.contains("неуспеш"))
    ) {
        return FeedbackMessageTone.Success
    }
    // Anything unmatched, such as a plain progress note, stays Neutral.
    return FeedbackMessageTone.Neutral
}

fun feedbackMessageTextColor(tone: FeedbackMessageTone, isDark: Boolean): Color =
    when (tone) {
        FeedbackMessageTone.Error -> DS.red600
        FeedbackMessageTone.Warning -> DS.amber500
        FeedbackMessageTone.Success -> DS.green600
        FeedbackMessageTone.Neutral -> if (isDark) DS.textMutedDark else DS.textMutedLight
    }

/**
 * Returns a (background, content) pair: a translucent tint of the tone colour with the solid
 * colour for text; Warning uses a stronger 0.14 alpha.
 */
fun feedbackMessageBannerColors(tone: FeedbackMessageTone, isDark: Boolean): Pair<Color, Color> =
    when (tone) {
        FeedbackMessageTone.Error ->
            DS.red600.copy(alpha = 0.10f) to DS.red600
        FeedbackMessageTone.Warning ->
            DS.amber500.copy(alpha = 0.14f) to DS.amber500
        FeedbackMessageTone.Success ->
            DS.green600.copy(alpha = 0.10f) to DS.green600
        // Neutral uses the container colour instead of a tint, and it is more opaque in light mode
        // (0.75) than in dark mode (0.55).
        FeedbackMessageTone.Neutral ->
            (if (isDark) DS.containerDark else DS.containerLight).copy(alpha = if (isDark) 0.55f else 0.75f) to
                (if (isDark) DS.textMutedDark else DS.textMutedLight)
    }
