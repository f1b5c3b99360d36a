/*
 * After a device recording stops, clears the UI pause flags and reloads the session catalog. It
 * does nothing while monitoring is active for the active device.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

object OnlineRecordingSyncRunner {

    suspend fun syncAfterRecordingStopped(env: OnlineRecordingSyncEnvironment) {
        if (env.isMonitoringActiveForActiveDevice()) return
        // `&&` binds tighter than `||`. The sync runs if the UI is paused with the device on, or
        // if there is history whose last stop is not yet marked as saved.
        val shouldRespond = env.uiPausedWithDeviceOn() || !env.lastStopSavedToDevice() && env.historyNotEmpty()
        if (!shouldRespond) return
        env.clearUiPauseFlags()
        if (env.historyNotEmpty()) {
            env.markLastStopSavedToDevice()
        }
        env.recomputePhase()

        env.clearSessionCatalog()
        delay(650)
        runCatching {
            env.reloadCatalog(true)
        }.onFailure { err ->
            AppLogger.error(
                "SessionLoad",
                "syncOnlineAfterDeviceRecordingStopped",
                err,
            )
        }
    }
}
