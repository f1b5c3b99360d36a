/*
 * Exercises the device link end to end through the shared DeviceService.manager: reading device
 * info, setting the clock, switching status, loading sessions and moving between two HID paths.
 * Every test first runs connectFirstLogger, which starts the service, waits for sim/logger1 to
 * open, makes it the active path and waits for an ECLERK_M_RHT device record. The jobs report
 * their results through manager state rather than return values, so each check polls with waitFor.
 * The manager is one shared object, so a test that switches away reconnects the first logger
 * before it ends.
 */
package com.garvimex.device

import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.hid.DeviceService
import com.garvimex.hid.UsbCommands
import com.garvimex.switchUsbDeviceAtPath
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking

/** The device jobs through DeviceService.manager against the logger stand-in (stubs/hidapi). */
class DeviceLinkTest {
    /**
     * One instance for every test, so whatever an earlier test left behind is what the next one
     * starts from.
     */
    private val manager = DeviceService.manager

    /**
     * Calls value every 100 ms until it gives non-null or ms have passed, then calls it once more
     * and fails naming what. With the default 30 000 ms that is about 300 polls, and a value that
     * turns up right at the deadline is still caught by the last call.
     */
    private fun <T : Any> waitFor(what: String, ms: Long = 30_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            Thread.sleep(100)
        }
        return value() ?: fail("timed out waiting for $what")
    }

    /** The first stand-in logger connected and active, whatever ran before. */
    @BeforeTest
    fun connectFirstLogger() {
        DeviceService.ensureStartedAsync()
        // takeIf yields the path set only once it contains sim/logger1, so the wait ends when that
        // path is open.
        waitFor("logger1 open") { DeviceService.getOpenHidPaths().takeIf { "sim/logger1" in it } }
        // Switches only when another path is active, so a logger that is already in use is not
        // reconnected.
        if (DeviceService.activeHidPath != "sim/logger1") runBlocking { switchUsbDeviceAtPath(manager, "sim/logger1") }
        // Waiting for the device type, not just the path, means the info read for this connection
        // has arrived, rather than the ECLERK_M_2PT record left by switchBetweenTwoLoggers.
        waitFor("logger1 info") { manager.device?.takeIf { it.type == DeviceType.ECLERK_M_RHT } }
    }

    @Test
    fun connectReadsDeviceInfo() {
        val d = manager.device!!
        assertEquals(0x2102, d.serialNumber)
        assertEquals("E1.3", d.firmwareVersion)
        assertEquals("SIM RHT #1", d.name)
        assertEquals("EClerk-M-RHT-A", d.typeTitle)
    }

    @Test
    fun setDeviceTimeMovesTheLoggerClock() {
        // Three days before now, in device epoch seconds, narrowed to Int to fill the 4-byte field
        // below.
        val skewed = instantToDeviceEpochSeconds(Instant.now().minus(Duration.ofDays(3))).toInt()
        // A raw TIME_SET frame: the command byte, then the time as 4 little-endian bytes. Sending
        // it through perform skews the clock without going through setDeviceTime.
        val setRaw = listOf(UsbCommands.TIME_SET.value) +
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(skewed).array().toList()
        manager.instrument.perform(setRaw)
        // Forces a fresh read each poll. The predicate gets device time minus now in seconds, so a
        // clock three days behind gives about -259200.
        fun readUntil(ok: (Long) -> Boolean) = waitFor("device time") {
            manager.instrument.getDeviceTime(force = true)
            manager.deviceTime.value?.takeIf { ok(Duration.between(Instant.now(), it).seconds) }
        }
        // -259200 + 259200 is near 0. The 60 s margin absorbs transfer and polling delay.
        readUntil { abs(it + 3 * 86400) < 60 }
        manager.instrument.setDeviceTime()
        // After setDeviceTime the logger clock must be within 5 s of the host clock.
        readUntil { abs(it) < 5 }
    }

    @Test
    fun statusOnThenOff() = runBlocking {
        // ON then OFF, so the logger is left stopped for later tests.
        for (target in listOf(DeviceStatus.ON, DeviceStatus.OFF)) {
            // A true result only means the change was accepted. The status is then confirmed by
            // reading it again with getStatus.
            assertTrue(manager.online.applyDeviceStatusChange(target), "apply $target")
            waitFor("status $target") {
                manager.instrument.getStatus()
                manager.device?.status?.takeIf { it == target }
            }
        }
    }

    @Test
    fun sessionsLoadWithMeasures() {
        // Loads overlapping the one that follows connect would share the manager's data builder.
        var idleSince = System.currentTimeMillis()
        // Goes on only after 1.5 s with no load running. Every busy sample resets idleSince, so a
        // load that starts just after another one ends restarts the wait.
        waitFor("no load running") {
            if (manager.isLoadingState.value) idleSince = System.currentTimeMillis()
            (System.currentTimeMillis() - idleSince > 1500).takeIf { it }
        }
        // Because of the identity check below, only a new value produced by this request counts,
        // not the one loaded after connect.
        val before = manager.dataFlow.value
        manager.instrument.getSessions(withData = true, forceRefresh = true)
        val data = waitFor("sessions with data") { manager.dataFlow.value?.takeIf { it !== before && it.hasData } }
        // The stand-in starts with two past sessions: 6 h and 8 h at 60 s.
        val past = data.sessions.take(2)
        // 6 h at 60 s is 360 measures, 8 h is 480.
        assertEquals(listOf(360L, 480L), past.map { it.measuresCount })
        for (s in past) {
            // getValue throws when the session has no entry, so a missing session fails here.
            val (t, rh) = data.data.getValue(s)
            // One decoded temperature per measure the session reports.
            assertEquals(s.measuresCount.toInt(), t.size)
            assertTrue(t.all { it in 15.0..27.0 } && rh.all { it in 30.0..60.0 }, "decoded T/RH in the simulated range")
        }
    }

    @Test
    fun switchBetweenTwoLoggers() {
        // The second path must be open as well, whichever path is active.
        waitFor("second logger") { DeviceService.getOpenHidPaths().takeIf { "sim/logger2" in it } }
        runBlocking { switchUsbDeviceAtPath(manager, "sim/logger2") }
        // The switch is confirmed on ecl.activeUsbHidPath, not on DeviceService.activeHidPath.
        assertEquals("sim/logger2", waitFor("active path") { manager.ecl.activeUsbHidPath.value?.takeIf { it == "sim/logger2" } })
        val second = waitFor("logger2 info") { manager.device?.takeIf { it.type == DeviceType.ECLERK_M_2PT } }
        assertEquals(0x2203, second.serialNumber)
        // Brings sim/logger1 back, so the shared manager is in the expected state whatever test
        // runs next.
        connectFirstLogger()
    }
}
