package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import com.garvimex.common.AppLanguage

// Composition local that carries the active language; defaults to Russian.
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = compositionLocalOf { AppLanguage.RU }

@Composable
@ReadOnlyComposable
fun t(key: TrKey, vararg args: Any): String {
    // Reading current ties the caller to the language local, so its text is recomposed whenever
    // the provided language changes.
    val language = LocalAppLanguage.current
    return I18n.string(language, key, *args)
}

/** Returns the English text when the current language is English, otherwise the Russian one. */
@Deprecated("Use TrKey + t() or I18n.string()", ReplaceWith("t(key)", "com.garvimex.t"))
@Composable
@ReadOnlyComposable
fun loc(ru: String, en: String): String {
    val language = LocalAppLanguage.current
    // Every language other than EN falls back to the Russian string.
    return if (language == AppLanguage.EN) en else ru
}
