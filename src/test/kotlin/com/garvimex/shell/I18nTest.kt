/*
 * Checks that the EN and RU tables each cover every TrKey, and that I18n.string fills a
 * placeholder only when an argument is passed.
 */
package com.garvimex.shell

import com.garvimex.EN
import com.garvimex.I18n
import com.garvimex.RU
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import kotlin.test.Test
import kotlin.test.assertEquals

class I18nTest {
    @Test
    fun `every key has a text in both languages, formatted only when arguments are passed`() {
        assertEquals(TrKey.entries.toSet(), EN.keys)
        assertEquals(TrKey.entries.toSet(), RU.keys)
        assertEquals("Monitoring active · 4 points", I18n.string(AppLanguage.EN, TrKey.ONLINE_STATUS_ACTIVE_POINTS, "4 points"))
        assertEquals("Влажность, %", I18n.string(AppLanguage.RU, TrKey.HAZARD_HUMIDITY_PCT))
    }
}
