/*
 * Waits for a device to answer a status read after a reset, and decides which hazard-capable
 * device types get their hazard cleared. pollGetStatusLoop retries a supplied read with a fixed
 * pause and returns the first success. awaitStableConnectionPostReset runs that loop twice,
 * pausing and refreshing full info in between, and can fall back to a cached status.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

internal object LegacyMrYesHelpers {
    fun log(msg: String) = AppLogger.info("LegacyMrYes", msg)

    /**
     * True only when flags.supportHazard is set and the type is one of the five listed.
     */
    fun Device.legacyMrYesClearsHazardLikeCpp(): Boolean {
        if (!flags.supportHazard) return false
        return when (type) {
            DeviceType.ECLERK_M_T,
            DeviceType.ECLERK_M_RHT,
            DeviceType.ECLERK_M_2PT,
            DeviceType.ECLERK_M_P,
            DeviceType.ECLERK_M_WS,
            -> true

            else -> false
        }
    }

    suspend fun pollGetStatusLoop(
        label: String,
        attempts: Int,
        pauseMs: Long,
        readStatus: suspend () -> DeviceStatus,
    ): DeviceStatus {
        // Thrown as is only when attempts is zero or negative, because the loop body then never
        // runs.
        var last: Exception = IllegalStateException("GET_STATUS")
        repeat(attempts) { attempt ->
            try {
                val st = readStatus()
                log("$label GET_STATUS ok (${attempt + 1}/$attempts)")
                return st
            } catch (e: Exception) {
                last = e
                // Logs every eighth failure and the final one, so 40 attempts log at 8, 16, 24, 32
                // and 40.
                if (attempt % 8 == 7 || attempt == attempts - 1) {
                    log("$label GET_STATUS ${attempt + 1}/$attempts: ${e.message}")
                }
                // The pause also runs after the final failure, before the throw.
                delay(pauseMs)
            }
        }
        throw last
    }

    /**
     * Polls GET_STATUS after a reset; if that fails, refreshes full info and polls again,
     * falling back to the device's cached status when the refresh succeeded.
     */
    suspend fun awaitStableConnectionPostReset(
        label: String,
        readStatus: suspend () -> DeviceStatus,
        refreshFullInfo: suspend () -> Unit,
        deviceStatusFallback: () -> DeviceStatus?,
    ): DeviceStatus {
        var last: Exception = IllegalStateException("GET_STATUS")
        try {
            return pollGetStatusLoop(label, attempts = 40, pauseMs = 500, readStatus)
        } catch (e: Exception) {
            last = e
        }
        log("$label USB slow: pause + getFullInfoSuspend")
        delay(3_500)
        val fullInfoOk = runCatching { refreshFullInfo() }
            .onFailure { log("$label getFullInfoSuspend: $it") }
            .isSuccess
        return try {
            pollGetStatusLoop("$label-p2", attempts = 28, pauseMs = 700, readStatus)
        } catch (e: Exception) {
            if (fullInfoOk) {
                val st = deviceStatusFallback()
                if (st != null) {
                    log("$label use device.status=$st after successful getFullInfo")
                    return st
                }
            }
            // Rethrows the first phase's error, not the second phase's.
            throw last
        }
    }
}
