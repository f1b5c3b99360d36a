/*
 * Clears the session catalog, switches the device off, waits 650 ms and reloads the catalog;
 * switch or reload failures are only logged.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

object OnlineStopRunner {
    suspend fun stopWithDeviceOff(env: OnlineStopEnvironment) {
        env.clearSessionCatalog()

        val switched = env.ensureDeviceOff()
        if (!switched) {
            AppLogger.warn("Online", "stopOnlineMonitoring: failed to switch device OFF")
        }
        // The wait and the reload happen even if switching off failed.
        delay(650)

        try {
            env.reloadCatalog(true)
        } catch (t: Throwable) {
            AppLogger.error("SessionLoad", "stopOnlineMonitoring loadSessionsDataImpl", t)
        }
    }
}
