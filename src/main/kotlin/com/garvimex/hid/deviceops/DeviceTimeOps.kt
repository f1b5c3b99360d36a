/*
 * Reads and writes a device clock over HID reports. parseTimeGetInstantOrNull decodes a TIME_GET
 * reply, and buildTimeSetReport encodes the host's current time. readAndUpdate retries the read
 * through callbacks in a DeviceTimeReadEnvironment and resets the transport when that environment
 * reports repeated failures.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlinx.coroutines.delay

object DeviceTimeOps {

    fun parseTimeGetInstantOrNull(response: ByteArray): Instant? {
        if (response.isEmpty()) return null
        // A leading zero byte shifts the layout by one, so for [0x00, a, n, t0..t3] the count sits
        // at index 2 and the timestamp starts at index 3, needing seven bytes.
        val countIdx = if (response[0].toInt() == 0) 2 else 1
        val dataStart = countIdx + 1
        if (response.size < dataStart + 4) return null
        val timestampSec = ByteBuffer.wrap(response, dataStart, 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
            .toLong() and 0xFFFFFFFFL
        return deviceEpochSecondsToInstant(timestampSec)
    }

    fun buildTimeSetReport(windowsPad: Boolean): List<Byte> {
        val currentTimeSec = System.currentTimeMillis() / 1000
        val instant = Instant.ofEpochSecond(currentTimeSec)
        val timestampSec = instantToDeviceEpochSeconds(instant)
        return mutableListOf(UsbCommands.TIME_SET.value).apply {
            if (windowsPad) add(0x00)
            // The time is cut to whole seconds, truncated to 32 bits and written little-endian
            // after the command byte and the optional pad.
            addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(timestampSec.toInt()).array().toList())
        }
    }

    suspend fun readAndUpdate(
        env: DeviceTimeReadEnvironment,
        force: Boolean,
    ) {
        if (!force && env.isBlocked()) return
        try {
            // Up to three reads. A null parse ends an attempt with no delay, while a thrown error
            // waits 180 ms, then 340 ms.
            repeat(3) { attempt ->
                runCatching {
                    val instant = parseTimeGetInstantOrNull(env.performTimeGet()) ?: return@runCatching
                    env.onTimeRead(instant)
                    env.resetFailureStreak()
                    // Because runCatching is inline, this returns from readAndUpdate itself and
                    // skips the self-heal path.
                    return
                }.onFailure {
                    if (attempt < 2) delay(180L + attempt * 160L)
                }
            }
            // Reached only when no attempt succeeded.
            if (env.markFailureAndNeedSelfHeal(force)) {
                AppLogger.warn("DeviceTime", "auto-heal HID after repeated TIME_GET failures")
                env.resetHidTransport()
                delay(900)
                runCatching {
                    val instant = parseTimeGetInstantOrNull(env.performTimeGet()) ?: return
                    env.onTimeRead(instant)
                    env.resetFailureStreak()
                }.onFailure {
                    AppLogger.warn("DeviceTime", "auto-heal retry failed", it)
                }
            }
        } catch (e: Exception) {
            AppLogger.warn("DeviceTime", "getDeviceTime error", e)
        }
    }
}
