/*
 * Checks the online view's model rules for an ECLERK_M_RHT without any device: which display
 * channels exist and how derived absolute humidity and dew point are computed from T and RH, how
 * violations are counted and timed from live points, and the text of the threshold status line in
 * English and Russian. Everything comes from the type's channel entries and hand-built points.
 */
package com.garvimex.online

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.buildOnlineChannelChartSettings
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceType
import com.garvimex.online.ui.OnlineLivePoint
import com.garvimex.online.ui.buildOnlineThresholdStatusLine
import com.garvimex.online.ui.computeLiveViolationDurationSec
import com.garvimex.online.ui.countLiveViolations
import com.garvimex.online.ui.onlineChannelDisplayValue
import com.garvimex.online.ui.onlineDisplayChannelsFromSettings
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.detectDerivedHygroConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OnlineModelRulesTest {
    private val rht = DeviceType.ECLERK_M_RHT
    /**
     * Channel entries shared by all three tests. detectDerivedHygroConfig reads them.
     */
    private val entries = rht.uiChannelEntries()

    @Test
    fun derivedChannelsFollowTheDeviceChannelsAndAreComputedFromTandRh() {
        // With both derived channels requested, the settings below give four display channels.
        val cfg = detectDerivedHygroConfig(entries)
        val settings = buildOnlineChannelChartSettings(rht, cfg, true, true, AppLanguage.EN, "Temp", "Hum", "AH", "Td")
        val channels = onlineDisplayChannelsFromSettings(settings, rht)
        // Raw index -1 marks the two derived channels, which are not read from the device, while
        // series indexes run 0 to 3.
        assertEquals(listOf(0, 1, -1, -1), channels.map { it.rawDeviceChannelIndex })
        assertEquals(listOf(0, 1, 2, 3), channels.map { it.dataSeriesIndex })
        assertEquals(listOf(null, null, "ah", "td"), channels.map { it.derivedKind })
        // Temperature 20 and RH 50 on index 0. The time argument is left out.
        val point = OnlineLivePoint(0, doubleArrayOf(20.0, 50.0))
        assertEquals(20.0, onlineChannelDisplayValue(point, channels[0], rht, cfg))
        // The displayed absolute humidity must match calcAbsoluteHumidityGm3(20, 50) exactly.
        assertEquals(calcAbsoluteHumidityGm3(20.0, 50.0), onlineChannelDisplayValue(point, channels[2], rht, cfg))
        // Dew point at 20 °C / 50 % is about 9.3 °C.
        assertTrue(onlineChannelDisplayValue(point, channels[3], rht, cfg) in 9.0..9.6)
    }

    @Test
    fun violationsAreChargedUpToTheNextPointAndTheLastOneAPollInterval() {
        // Only channel 0 has a bound, a maximum of 25.
        val filters = listOf(ChannelFilter(enabled = true, maxStr = "25"), ChannelFilter())
        val points = listOf(
            OnlineLivePoint(0, doubleArrayOf(20.0, 50.0), 0L),
            OnlineLivePoint(1, doubleArrayOf(30.0, 50.0), 10_000L),
            OnlineLivePoint(2, doubleArrayOf(Double.NaN, 50.0), 25_000L),
            OnlineLivePoint(3, doubleArrayOf(26.0, 50.0), 30_000L),
        )
        // 30 and 26 are above 25. The NaN point is not counted.
        assertEquals(2, countLiveViolations(points, entries, rht, filters))
        // 15 s up to the NaN point (which never violates) + 5 s for the last point.
        assertEquals(20L, computeLiveViolationDurationSec(points, entries, rht, filters, 5))
    }

    @Test
    fun thresholdStatusLineNamesMissingBoundsClearOrViolations() {
        val en = AppLanguage.EN
        // No enabled filter gives no line at all.
        assertNull(buildOnlineThresholdStatusLine(listOf(ChannelFilter()), 0, 0, en))
        // An enabled filter with neither bound gives the no-bounds text.
        assertEquals(I18n.string(en, TrKey.ONLINE_THR_NO_BOUNDS), buildOnlineThresholdStatusLine(listOf(ChannelFilter(enabled = true)), 0, 0, en))
        // "2,5" with a comma counts as a bound, since the result is the clear text and not the
        // no-bounds one.
        val bounded = listOf(ChannelFilter(enabled = true, minStr = "2,5"))
        assertEquals(I18n.string(en, TrKey.ONLINE_THR_CLEAR), buildOnlineThresholdStatusLine(bounded, 0, 0, en))
        // 3605 s is written as 1 h 0 min 5 s.
        assertEquals(
            I18n.string(en, TrKey.ONLINE_THR_VIOLATIONS, "3 points", "1 h 0 min 5 s"),
            buildOnlineThresholdStatusLine(bounded, 3, 3605, en),
        )
        // Russian uses the singular noun form for 21, and a duration under a minute shows seconds
        // only.
        assertEquals(
            I18n.string(AppLanguage.RU, TrKey.ONLINE_THR_VIOLATIONS, "21 точка", "59 с"),
            buildOnlineThresholdStatusLine(bounded, 21, 59, AppLanguage.RU),
        )
    }
}
