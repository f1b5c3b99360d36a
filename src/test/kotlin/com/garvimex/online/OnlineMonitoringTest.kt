/*
 * Drives online monitoring on the connected RHT logger through its phases: start, pause with the
 * session left open, resume, stop with switch-off and clearing, plus both close-dialog paths and
 * the conversion of live points into tiles, chart rows and threshold counts. connected() starts
 * the service, waits for the config and makes sure the period is 2 s before each test. The
 * logger's status is confirmed by reading full info again, not by trusting the cached
 * device.status. Each test ends with clearOnlineHistory, so the next one starts from Idle with an
 * empty buffer.
 */
package com.garvimex.online

import com.garvimex.buildOnlineChannelChartSettings
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.online.ui.OnlineLivePoint
import com.garvimex.online.ui.buildOnlineDeviceData
import com.garvimex.online.ui.countLiveViolations
import com.garvimex.online.ui.onlineChannelDisplayValue
import com.garvimex.online.ui.onlineDisplayChannelsFromSettings
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.detectDerivedHygroConfig
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Online monitoring against the logger stand-in (RHT), through DeviceService.manager. */
class OnlineMonitoringTest {
    /**
     * Called at the start of each test, so a period changed elsewhere is set back to 2 s.
     */
    private fun connected(): DeviceGateway = runBlocking {
        DeviceService.start()
        val m = DeviceService.manager
        withTimeout(30_000) { while (m.device?.config == null) delay(100) }
        // The stand-in records every 60 s; a 2 s period gives a 1 s poll and a point every 2 s.
        val cfg = m.device!!.config!!
        // Writes only when the period differs, and writeConfig must succeed.
        if (cfg.period != 2) {
            cfg.period = 2
            assertTrue(m.instrument.writeConfig())
        }
        m
    }

    /**
     * Reads full info again, so the returned status is the logger's and not what was cached
     * before.
     */
    private suspend fun DeviceGateway.statusOnLogger(): DeviceStatus? {
        instrument.getFullInfoSuspend()
        return device?.status
    }

    @Test
    fun startPauseResumeAndStopWithSwitchOff() = runBlocking {
        val m = connected()
        val online = m.online
        assertEquals(OnlineMonitoringStartResult.Success, online.startOnlineMonitoring(1))
        // At least one point must exist before pausing, so there is a buffer to keep.
        withTimeout(15_000) { online.onlineHistory.first { it.isNotEmpty() } }
        // Pause: polling stops, the logger keeps its session open.
        online.stopOnlineMonitoringSuspend(switchToOff = false)
        // Stopping without switch-off moves to PausedOpenSession, not StoppedSaved.
        assertEquals(OnlineMonitoringPhase.PausedOpenSession, online.onlineMonitoringPhase.value)
        // The size at pause. Resumed polling has to grow the buffer beyond it.
        val kept = online.onlineHistory.value.size
        // Resume keeps the buffer and adds to it.
        assertEquals(OnlineMonitoringStartResult.Success, online.startOnlineMonitoring(1))
        assertEquals(OnlineMonitoringPhase.Active, online.onlineMonitoringPhase.value)
        // Waits until the buffer has grown past its paused size.
        withTimeout(15_000) { online.onlineHistory.first { it.size > kept } }
        online.stopOnlineMonitoringSuspend(switchToOff = true)
        // With switch-off the logger reads OFF and the phase is StoppedSaved. Clearing the history
        // then returns the phase to Idle.
        assertEquals(DeviceStatus.OFF, m.statusOnLogger())
        assertEquals(OnlineMonitoringPhase.StoppedSaved, online.onlineMonitoringPhase.value)
        online.clearOnlineHistory()
        assertEquals(OnlineMonitoringPhase.Idle, online.onlineMonitoringPhase.value)
    }

    @Test
    fun livePointsGiveTilesChartAndThresholdCounts() = runBlocking {
        val m = connected()
        assertEquals(OnlineMonitoringStartResult.Success, m.online.startOnlineMonitoring(1))
        // Two points are enough. Monitoring is stopped and cleared at once, and the captured list
        // is used afterwards.
        val history = withTimeout(20_000) { m.online.onlineHistory.first { it.size >= 2 } }
        m.online.stopOnlineMonitoringSuspend(switchToOff = true)
        m.online.clearOnlineHistory()
        val dev = m.device!!
        val entries = dev.type.uiChannelEntries()
        val cfg = detectDerivedHygroConfig(entries)
        val settings = buildOnlineChannelChartSettings(dev.type, cfg, true, true, AppLanguage.EN, "T", "RH", "AH", "Td")
        val channels = onlineDisplayChannelsFromSettings(settings, dev.type)
        val points = history.map { OnlineLivePoint(it.index, it.values, it.time) }
        // T, RH, absolute humidity and dew point.
        assertEquals(4, channels.size)
        // Every channel, derived ones included, must give a finite value for every recorded point.
        assertTrue(points.all { p -> channels.all { onlineChannelDisplayValue(p, it, dev.type, cfg).isFinite() } })
        // With interval 1 the data has a single session. Its rows hold one array per display
        // channel.
        val rows = buildOnlineDeviceData(dev, points, 1, channels, cfg)!!.data.values.single()
        assertEquals(channels.size, rows.size)
        // Each array holds one value per point.
        assertTrue(rows.all { it.size == points.size })
        // A maximum of -100 on channel 0 makes every point a violation, so the count equals the
        // number of points.
        val belowAll = listOf(ChannelFilter(enabled = true, maxStr = "-100"), ChannelFilter())
        assertEquals(points.size, countLiveViolations(points, entries, dev.type, belowAll))
    }

    @Test
    fun closeDialogStopPollingOnlyKeepsRecordingAndSaveAndOffSwitchesOffBeforeExit() = runBlocking {
        val m = connected()
        val online = m.online
        assertEquals(OnlineMonitoringStartResult.Success, online.startOnlineMonitoring(1))
        // "Stop polling only", as MainKt.onClose calls it.
        online.stopOnlineMonitoring(switchToOff = false)
        withTimeout(5_000) { online.onlineMonitoringEnabled.first { !it } }
        // Stopping polling only leaves the logger recording, so it still reads ON.
        assertEquals(DeviceStatus.ON, m.statusOnLogger())
        assertEquals(OnlineMonitoringStartResult.Success, online.startOnlineMonitoring(1))
        // "Save & off", as MainKt.onClose calls it on the event thread right before the exit.
        SwingUtilities.invokeAndWait {
            runBlocking { online.stopOnlineMonitoringSuspend(switchToOff = true, awaitDeviceOff = true) }
        }
        assertEquals(DeviceStatus.OFF, m.device?.status)
        assertEquals(DeviceStatus.OFF, m.statusOnLogger())
        online.clearOnlineHistory()
    }
}
