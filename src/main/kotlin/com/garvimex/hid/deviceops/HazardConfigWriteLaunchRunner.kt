/*
 * Starts a hazard config write in a coroutine and reports whether it succeeded to an optional
 * callback on the main dispatcher. If session clearing is requested and the current device is a
 * logger A variant, the session-clearing write runs on the default dispatcher with the loading
 * flag set around it and errors logged and recorded. Otherwise the latch-only write runs, and any
 * exception counts as failure.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.logging.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HazardConfigWriteLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        env: HazardConfigWriteLaunchEnvironment,
        clearSessions: Boolean,
        onFinished: ((Boolean) -> Unit)?
    ) {
        val dev: Device? = env.currentDevice()
        // Session clearing only applies to logger A variants; everything else writes the latch only.
        if (clearSessions && dev != null && dev.isHazardLoggerAVariant()) {
            scope.launch(Dispatchers.Default) {
                var ok = false
                try {
                    env.setLoading(true)
                    ok = env.writeWithSessionClear()
                } catch (e: Exception) {
                    AppLogger.error("Hazard", "writeHazardConfigWithSessionClear", e)
                    env.recordError(e.message)
                } finally {
                    env.setLoading(false)
                    // The callback runs inside finally, so it still fires with false when the
                    // write throws.
                    withContext(Dispatchers.Main) {
                        onFinished?.invoke(ok)
                    }
                }
            }
            return
        }

        scope.launch {
            val ok = runCatching { env.writeLatchOnly() }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                onFinished?.invoke(ok)
            }
        }
    }
}
