/*
 * Checks that a language chosen through UiLanguagePrefs is read back, and that choosing English
 * also switches the JVM's default display locale. The previous choice is restored afterwards.
 */
package com.garvimex.shell

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

class UiLanguagePrefsTest {
    @Test
    fun chosenLanguagePersists() {
        val before = UiLanguagePrefs.language()
        try {
            UiLanguagePrefs.setLanguage(AppLanguage.EN)
            assertEquals(AppLanguage.EN, UiLanguagePrefs.language())
            assertEquals("en", Locale.getDefault(Locale.Category.DISPLAY).language)
            UiLanguagePrefs.setLanguage(AppLanguage.RU)
            assertEquals(AppLanguage.RU, UiLanguagePrefs.language())
        } finally {
            UiLanguagePrefs.setLanguage(before)
        }
    }
}
