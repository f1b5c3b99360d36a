/*
 * Drives the calibration screen's write functions against the logger that DeviceService connects,
 * then reads the results back from the manager. connected waits for the connect flow, write runs
 * one screen action to completion and compares the message it leaves with the localized success
 * text, and each per-type helper then checks the written values. Only one helper runs per JVM,
 * chosen by LOGGER_SIM_TYPE; any value other than "2PT" or "K", unset included, runs the P path.
 */
package com.garvimex.calibration

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.calibrateT1Offset
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.hid.DeviceService
import com.garvimex.launchWrite
import com.garvimex.saveK
import com.garvimex.saveP
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** The screen's write paths against the stand-in logger; the type comes from LOGGER_SIM_TYPE (pom executions). */
class CalibrationWriteTest {
    /**
     * Results are read from manager.device after each write, never from the Device captured before
     * it.
     */
    private val manager = DeviceService.manager
    /**
     * The same language is passed to the write and used to look up the expected text, so the
     * message comparison lines up.
     */
    private val en = AppLanguage.EN

    /** Each pom execution runs this with one logger type. */
    @Test
    fun `the connected logger's calibration is written and read back`() = when (System.getenv("LOGGER_SIM_TYPE")) {
        "2PT" -> writes2pt()
        "K" -> writesK()
        else -> writesP()
    }

    /**
     * Polls every 100 ms until a device is present and no load runs, for at most 30 s; if no
     * device appeared by then, assertNotNull fails the test.
     */
    private fun connected(type: String): Device {
        DeviceService.start()
        val deadline = System.currentTimeMillis() + 30_000
        while ((manager.device == null || manager.isLoadingState.value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        return assertNotNull(manager.device)
    }

    /** Runs one write as the screen does and waits for its message. */
    private fun write(device: Device, okKey: TrKey, action: suspend (MutableState<Device?>, MutableState<String>, Boolean, CoroutineScope) -> Unit) {
        val message = mutableStateOf("")
        // coroutineScope makes runBlocking wait for every job the action launches in the scope, so
        // the message is final before the assert. isOff is true only when the device status is OFF
        // at the start.
        runBlocking { coroutineScope { action(mutableStateOf(device), message, device.status == DeviceStatus.OFF, this) } }
        assertEquals(I18n.string(en, okKey), message.value)
    }

    /** 2PT T1 offset from a reference value is written and measured back. */
    private fun writes2pt() {
        val device = connected("2PT")
        // The reference value reaches the function as the text "30", as a field on the screen
        // would hold it.
        write(device, TrKey.CALIB_OK_T1_OFFSET) { d, message, isOff, scope ->
            calibrateT1Offset(d, manager, en, message, mutableStateOf("30"), isOff, scope)
        }
        assertEquals(1f, (manager.device!!.adjust as DeviceAdjustPT).udata[1])
        // A fresh measurement is taken, and channel 0 must read within 0.3 of the reference once
        // the offset is in place.
        val t1 = runBlocking { manager.instrument.oneMeasureAndReadLastMeasure() }!!.values[0]
        assertEquals(30.0, t1, 0.3)
    }

    /** K offset and incline are written and read back. */
    private fun writesK() {
        val device = connected("K")
        // The offset is typed with a decimal comma ("1,5") and the incline with a point, so both
        // forms must parse; the read-back expects 1.5.
        write(device, TrKey.CALIB_OK_K_SAVED) { d, message, isOff, scope ->
            saveK(d, en, mutableStateOf("1,5"), message, mutableStateOf("1.02"), isOff, scope, manager)
        }
        assertEquals(listOf(1.5f, 1.02f), (manager.device!!.adjust as DeviceAdjustK).data.subList(4, 6))
    }

    /** P parameters are written and read back, and nothing is written while the logger is on. */
    private fun writesP() {
        val device = connected("P")
        write(device, TrKey.CALIB_OK_P_SAVED) { d, message, isOff, scope ->
            val text = { s: String -> mutableStateOf(s) }
            // The ranges 0, 16, 0.5 and 4.5 are followed by the name and unit texts.
            saveP(d, en, text("0"), message, text("16"), text("0.5"), text("4.5"), text("Давление"), text("бар"), isOff, scope, manager)
        }
        // The block held by the device after the write must carry the four range floats at 61 to
        // 73.
        val bb = ByteBuffer.wrap(manager.device!!.eclLegacyCalibrBlock()!!).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf(0f, 16f, 0.5f, 4.5f), List(4) { bb.getFloat(61 + 4 * it) })

        val message = mutableStateOf("")
        // Called directly with isOff false and an all-zero 79-byte block: it must refuse with the
        // must-be-off message.
        runBlocking { launchWrite(false, en, this, message, manager, ByteArray(79), "") }
        assertEquals(I18n.string(en, TrKey.CALIB_DEVICE_MUST_BE_OFF), message.value)
        // The float at 65 is still 16 from the first write, so the refused call wrote nothing.
        assertEquals(16f, ByteBuffer.wrap(manager.device!!.eclLegacyCalibrBlock()!!).order(ByteOrder.LITTLE_ENDIAN).getFloat(65))
    }
}
