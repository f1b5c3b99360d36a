/*
 * Polls the current device for its latest measurement for as long as the coroutine is active and
 * monitoring is enabled. Each result goes to the environment's callback and history. A pass waits
 * 300 ms when another HID path owns the session and ends the loop when there is no device. Read
 * failures are logged, not thrown.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object OnlinePollingRunner {

    const val HISTORY_MAX_POINTS = 1500

    suspend fun runLoop(env: OnlinePollingEnvironment) {
        while (currentCoroutineContext().isActive && env.isMonitoringEnabled()) {
            val owner = env.ownerHidPath()
            val active = env.activeHidPath()
            // Another device owns the monitoring session; wait until it is released.
            if (owner != null && active != owner) {
                delay(300L)
                continue
            }
            val device = env.currentDevice() ?: break
            runCatching {
                val response = env.performGetMeasureLast()
                val lm = LastMeasure.makeWith(device, response)
                env.onLastMeasure(lm)
                env.appendHistoryPoint(lm.values, lm.lastNum)
            }.onFailure { err ->
                AppLogger.warn("Online", "online polling error", err)
            }
            // The interval is given in seconds, so 2 means a 2000 ms delay. It also runs after a
            // failed read.
            delay(env.pollIntervalSec().toLong() * 1000L)
        }
    }
}
