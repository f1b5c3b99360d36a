/*
 * Runs one normalize-and-reload of the current device's catalog on the Default dispatcher. It
 * refuses to start when a run is already in progress or no device is selected. The environment
 * supplies every check, flag and step, and the result reaches onFinished on Main.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Один общий запуск legacy normalize+Save: защита от повторного входа, loading, finally, возврат в Main.
 */
object LegacyNormalizeLaunchRunner {
    fun launch(scope: CoroutineScope, env: LegacyNormalizeLaunchEnvironment, onFinished: ((Boolean) -> Unit)?) {
        if (env.isNormalizeInProgress()) {
            // A refused call still answers false, but from a launched coroutine rather than
            // inline.
            scope.launch { onFinished?.invoke(false) }
            return
        }
        if (env.currentDevice() == null) {
            scope.launch { onFinished?.invoke(false) }
            return
        }
        // Set before the launch, so a second call right after this one is refused.
        env.setNormalizeInProgress(true)
        scope.launch(Dispatchers.Default) {
            var ok = false
            try {
                env.setLoading(true)
                env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_DEVICE)))
                env.runNormalizeAndReloadCatalog()
                ok = true
            } catch (e: Exception) {
                AppLogger.error("LegacySave", "legacyNormalizeDeviceLikeSave error", e)
            } finally {
                // Clearing both flags in finally keeps a failed run from leaving loading shown or
                // blocking later calls.
                env.setLoading(false)
                env.setNormalizeInProgress(false)
            }
            // The callback runs after the flags are cleared, so it may start another run.
            withContext(Dispatchers.Main) {
                onFinished?.invoke(ok)
            }
        }
    }
}
