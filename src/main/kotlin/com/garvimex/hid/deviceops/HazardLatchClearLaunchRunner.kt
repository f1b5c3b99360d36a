/*
 * Runs a hazard latch clear in the given scope and passes the boolean outcome to the optional
 * callback, with false when the device is unsupported or the clear throws.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HazardLatchClearLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        env: HazardLatchClearLaunchEnvironment,
        onDone: ((Boolean) -> Unit)?
    ) {
        // An absent or unsupported device still gets a callback with false, launched on the
        // scope's own context rather than Main.
        if (env.currentDevice() == null || env.currentDevice()?.supportsLegacyHazardExid() != true) {
            scope.launch { onDone?.invoke(false) }
            return
        }
        scope.launch {
            var ok = false
            try {
                ok = HazardLatchClearOps.clearOnDevice(env.clearEnv())
            } catch (e: Exception) {
                AppLogger.warn("Hazard", "clearHazardLatchOnDevice failed", e)
            } finally {
                // Because this is in finally, the callback still runs on Main after an exception,
                // and ok is then still false.
                withContext(Dispatchers.Main) { onDone?.invoke(ok) }
            }
        }
    }
}
