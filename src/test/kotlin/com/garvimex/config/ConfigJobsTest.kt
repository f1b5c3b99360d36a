/*
 * Exercises the logger's config jobs end to end through the shared DeviceService manager: writing
 * name, period and record type, writing hazard limits and clearing the latch, erasing sessions,
 * safe save & off followed by the error reset, and refusing a doubled normalize launch. Each test
 * enters through connected, which starts the service and waits for a loaded device before handing
 * over the manager as a DeviceGateway. UI entry points (card handlers, Settings confirms, the
 * Device info card) are driven directly with plain mutable states, and their status texts or
 * callbacks are polled until the job ends. The tests share one logger, so each leaves it switched
 * off.
 */
package com.garvimex.config

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.garvimex.LocalAppLanguage
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.device.ui.DeviceInfoCard
import com.garvimex.device.ui.onWriteThresholdsClick
import com.garvimex.device.ui.writeDeviceConfig
import com.garvimex.hid.DeviceService
import com.garvimex.hid.deviceops.LegacyNormalizeLaunchEnvironment
import com.garvimex.hid.deviceops.LegacyNormalizeLaunchRunner
import com.garvimex.hid.legacyNormalizeLaunchEnv
import com.garvimex.ui.settings.onEraseConfirm
import com.garvimex.ui.settings.onErrorResetConfirm
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder

/**
 * Config, hazard, erase, error reset and safe save & off against the RHT stand-in logger. They erase its
 * sessions, so they run in a JVM (pom execution logger-config) of their own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConfigJobsTest {
    /**
     * Language used for every write and every I18n lookup compared against.
     */
    private val en = AppLanguage.EN

    /**
     * Each test blocks on runBlocking here, so it waits up to 30 s, polling every 100 ms, until
     * the manager reports a device and has finished loading before the body runs.
     */
    private fun <T> connected(block: suspend (DeviceGateway) -> T): T = runBlocking {
        DeviceService.start()
        val m = DeviceService.manager
        withTimeout(30_000) { while (m.device == null || m.isLoadingState.value) delay(100) }
        block(m)
    }

    /**
     * Polls every 100 ms and fails with a timeout after 60 s if the condition never holds.
     */
    private suspend fun until(what: () -> Boolean) = withTimeout(60_000) { while (!what()) delay(100) }

    /**
     * The test expects writeDeviceConfig to return null on each of its three writes.
     */
    @Test
    fun `a changed period and name are written and read back`() = connected { m ->
        // The card clears the sessions first, as it does when the interval changed.
        assertNull(writeDeviceConfig(m, en, clearSessions = true) { it.name = "Склад 7"; it.period = 120 })
        // Reads the logger again so the next comparison checks what it holds.
        m.instrument.getFullInfoSuspend()
        val cfg = m.device!!.config
        assertEquals("Склад 7" to 120, cfg.name to cfg.period)
        // A logger set to stop when full records, as a cyclic one does.
        assertNull(writeDeviceConfig(m, en, clearSessions = false) { it.recordType = DeviceConfig.RecordType.WHILE_NOT_FULL })
        // Switching ON and back OFF around the status read leaves the logger off, and the last
        // write restores REWRITE_CYCLIC for the tests that follow.
        assertTrue(m.online.applyDeviceStatusChange(DeviceStatus.ON))
        m.instrument.getStatus()
        assertEquals(DeviceStatus.ON, m.device!!.status)
        assertTrue(m.online.applyDeviceStatusChange(DeviceStatus.OFF))
        assertNull(writeDeviceConfig(m, en, clearSessions = false) { it.recordType = DeviceConfig.RecordType.REWRITE_CYCLIC })
    }

    @Test
    fun `a hazard limit written shows in the config read back, and the latch clears`() = connected { m ->
        val device = m.device!!
        val text = { s: String -> mutableStateOf(s) }
        val status = mutableStateOf<String?>(null)
        // Only the main lower field (-5) and upper field (120) carry text; the read-back below
        // expects -5 within 0.02, a blank lower RH value and the upper limit not enabled.
        onWriteThresholdsClick(
            device, mutableStateOf(true), device.config, device.type, true,
            mutableStateOf(true), text("-5"), text("120"), text(""),
            mutableStateOf(false), text(""), text(""), text(""),
            "writing", m, status, "cleared", "saved", "failed",
        )
        // Waits for the handler to move off its in-progress text, then requires the "cleared"
        // outcome.
        until { status.value != "writing" }
        assertEquals("cleared", status.value)
        m.instrument.getFullInfoSuspend()
        val cfg = m.device!!.config
        assertEquals(-5.0, DeviceHazardCodec.decodeHazardMainValue(device.type, cfg.hazardLvlLo), 0.02)
        assertEquals("", DeviceHazardCodec.hazardRhDisplayValue(cfg, lower = true))
        assertFalse(DeviceHazardCodec.hazardUpperEnabled(cfg, device.type))

        // Sets bit 0x04 in the flags and writes the config; the read-back that follows is expected
        // to raise a pending latch alert.
        cfg.hazardFlags = cfg.hazardFlags or 0x04
        assertTrue(m.instrument.writeConfig())
        // Reading the logger as a connect does raises the alert App shows.
        m.instrument.getFullInfoSuspend()
        assertNotNull(m.hazard.pendingHazardLatchAlert.value)
        val cleared = CompletableDeferred<Boolean?>()
        // The deferred turns the callback into a value the test can await, bounded to 30 s.
        m.hazard.clearHazardLatchOnDevice { cleared.complete(it) }
        assertEquals(true, withTimeout(30_000) { cleared.await() })
        m.instrument.getFullInfoSuspend()
        assertFalse(m.device!!.config.hazardTriggeredLo)
        assertNull(m.hazard.pendingHazardLatchAlert.value)
    }

    @Test
    @Order(1)
    fun `erase from Settings leaves no sessions`() = connected { m ->
        val before = m.device
        // First in the run: the stand-in still holds the two sessions it starts with.
        assertEquals(2, m.instrument.readSessionInfos(before!!).size)
        onEraseConfirm(m, en, mutableStateOf(true), mutableStateOf(""))
        // The erase ends by reading the device again.
        until { m.device !== before && !m.isLoadingState.value }
        assertEquals(emptyList(), m.instrument.readSessionInfos(m.device!!))
    }

    @Test
    // The error reset holds back the "not OFF" question for a while after it, so it runs second.
    fun `a logger found recording asks, safe save & off switches it off, then the error reset runs to its end`() = connected { m ->
        assertTrue(m.online.applyDeviceStatusChange(DeviceStatus.ON))
        // A connect-style read of a logger that is recording raises the question of what to do
        // with a device that is not OFF.
        m.instrument.getFullInfoSuspend()
        assertNotNull(m.legacy.pendingLegacyNonOffDecision.value)
        // The Device screen's info card, open while the logger is switched off.
        val card = ImageComposeScene(1000, 600, Density(1f)) {
            CompositionLocalProvider(LocalAppLanguage provides en) { DeviceInfoCard(m.device!!, isDark = false, isOnlineDevice = true) }
        }
        // Renders a frame, then walks each semantics tree level by level: generateSequence yields
        // the root list, then all children of that list, and stops at the first empty level; every
        // Text value found is collected.
        fun cardTexts() = card.render(System.nanoTime()).let {
            card.semanticsOwners.flatMap { o -> generateSequence(listOf(o.rootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten() }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        }
        assertTrue(DeviceStatus.ON.localizedTitle(en) in cardTexts())
        val done = CompletableDeferred<Pair<Boolean, String?>>()
        // Expects success with no reason within 60 s, after which the non-OFF question must be
        // gone.
        m.legacy.saveCurrentSessionSafelyAndSwitchOff { ok, why -> done.complete(ok to why) }
        assertEquals(true to null, withTimeout(60_000) { done.await() })
        assertNull(m.legacy.pendingLegacyNonOffDecision.value)
        // Renders again after the switch-off; the card must now show the OFF title and not the ON
        // one, and the failure message lists the texts seen.
        val after = cardTexts()
        assertTrue(DeviceStatus.OFF.localizedTitle(en) in after && DeviceStatus.ON.localizedTitle(en) !in after, "$after")
        card.close()
        m.instrument.getFullInfoSuspend()
        assertEquals(DeviceStatus.OFF, m.device!!.status)

        val status = mutableStateOf("")
        onErrorResetConfirm(m, en, mutableStateOf(true), status)
        // Waits until the status leaves the "started" text and then requires the success text,
        // with the logger still OFF.
        until { status.value != I18n.string(en, TrKey.SETTINGS_LEGACY_MR_YES_STARTED) }
        assertEquals(I18n.string(en, TrKey.SETTINGS_LEGACY_MR_YES_OK), status.value)
        assertEquals(DeviceStatus.OFF, m.device!!.status)
    }

    @Test
    fun `a second normalize launched at once, as by a double click, is refused`() = connected { _ ->
        val real = DeviceService.manager.legacyNormalizeLaunchEnv()
        var runs = 0
        val env = LegacyNormalizeLaunchEnvironment(real.onProgress, real.isNormalizeInProgress, real.setNormalizeInProgress,
            real.currentDevice, real.setLoading) { runs++; delay(300) }
        // Capacity 2 lets both trySend calls succeed without a waiting receiver.
        val results = Channel<Boolean>(2)
        repeat(2) { LegacyNormalizeLaunchRunner.launch(CoroutineScope(Dispatchers.Default), env) { results.trySend(it) } }
        // The refused launch reports false first; the one that ran reports true after its delay,
        // and the job ran exactly once.
        assertEquals(listOf(false, true), listOf(results.receive(), results.receive()))
        assertEquals(1, runs)
    }
}
