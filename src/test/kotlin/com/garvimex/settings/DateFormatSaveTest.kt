/*
 * Checks the Settings screen's Apply and Default handlers against the shared DateFormatPrefs
 * store, and puts back the three values the store held before the test so later runs find it
 * unchanged.
 */
package com.garvimex.settings

import androidx.compose.runtime.mutableStateOf
import com.garvimex.common.AppLanguage
import com.garvimex.common.DateFormatPrefs
import com.garvimex.ui.settings.resetDateFormat
import com.garvimex.ui.settings.saveDateFormat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DateFormatSaveTest {
    // The Settings screen's Apply and Default handlers: patterns are stored only while the system
    // format is off, and Default writes the built-in patterns back.
    @Test
    fun applyStoresPatternsOnlyWithoutSystemFormat() {
        // Captured before any handler runs so the finally block can restore the flag and both
        // patterns even when an assertion fails.
        val before = Triple(DateFormatPrefs.useSystemFormat(), DateFormatPrefs.dateTimePattern(), DateFormatPrefs.datePattern())
        val status = mutableStateOf("")
        try {
            // Default writes the built-in patterns and ignores the "x" and "y" field values, since
            // the assertions below find the built-in patterns stored. That gives the next steps a
            // known starting state.
            resetDateFormat(AppLanguage.EN, mutableStateOf(true), mutableStateOf("x"), mutableStateOf("y"), status)
            // With the system format on, Apply stores only the flag: "HH:mm" and "yy" are dropped
            // and the built-in patterns stay.
            saveDateFormat(AppLanguage.EN, mutableStateOf(true), mutableStateOf("HH:mm"), mutableStateOf("yy"), status)
            assertTrue(DateFormatPrefs.useSystemFormat())
            assertEquals("dd.MM.yyyy HH:mm:ss", DateFormatPrefs.dateTimePattern())
            assertEquals("dd.MM.yyyy", DateFormatPrefs.datePattern())

            // With the system format off, both patterns are stored, and the spaces around "
            // yyyy-MM-dd HH:mm " are trimmed first.
            saveDateFormat(AppLanguage.EN, mutableStateOf(false), mutableStateOf(" yyyy-MM-dd HH:mm "), mutableStateOf("yyyy-MM-dd"), status)
            assertFalse(DateFormatPrefs.useSystemFormat())
            assertEquals("yyyy-MM-dd HH:mm", DateFormatPrefs.dateTimePattern())
            assertEquals("yyyy-MM-dd", DateFormatPrefs.datePattern())
            // Only checks that some status text was written, not its wording.
            assertTrue(status.value.isNotBlank())
        } finally {
            DateFormatPrefs.setUseSystemFormat(before.first)
            DateFormatPrefs.setDateTimePattern(before.second)
            DateFormatPrefs.setDatePattern(before.third)
        }
    }
}
