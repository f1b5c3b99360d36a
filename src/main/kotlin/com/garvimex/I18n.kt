/*
 * Resolves a key to text in the given or saved UI language, formatting only when arguments are
 * passed.
 */
package com.garvimex

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs

internal object I18n {
    fun string(lang: AppLanguage, key: TrKey, vararg args: Any): String {
        // English falls back to Russian, then to the key name; any other language reads Russian
        // directly.
        val raw = if (lang == AppLanguage.EN) EN[key] ?: RU[key] ?: key.name else RU[key] ?: key.name
        return if (args.isEmpty()) raw else String.format(raw, *args)
    }

    /** Строка на языке, выбранном в [UiLanguagePrefs]. */
    fun deviceString(key: TrKey, vararg args: Any): String =
        string(UiLanguagePrefs.language(), key, *args)
}
