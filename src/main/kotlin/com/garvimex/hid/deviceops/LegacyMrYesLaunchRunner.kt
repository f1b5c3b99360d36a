/*
 * Starts the MR YES flow for the selected device on a background coroutine, and uses the
 * environment's in-progress flag to keep two runs from overlapping. The environment supplies the
 * device state, the loading and progress callbacks, the flow itself and the refresh, and the
 * runner only orders these calls. A refused start is reported to onFinished through a coroutine,
 * and a finished run is reported on the Main dispatcher, where success means there is no error
 * text.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Запуск MR YES в корутине: прогресс, [LegacyMrYesLaunchEnvironment.runMrYesFlow], [onFinished].
 */
object LegacyMrYesLaunchRunner {

    fun launch(
        scope: CoroutineScope,
        env: LegacyMrYesLaunchEnvironment,
        onFinished: ((Boolean, String?) -> Unit)?,
    ) {
        // A refused start leaves the loading state and the flag untouched, and the callback is
        // posted through scope rather than called inline.
        if (env.isNormalizeInProgress()) {
            val msg = I18n.deviceString(TrKey.OPS_NORMALIZE_ALREADY_RUNNING)
            LegacyMrYesHelpers.log(msg)
            scope.launch { onFinished?.invoke(false, msg) }
            return
        }
        if (env.currentDevice() == null) {
            val msg = I18n.deviceString(TrKey.OPS_DEVICE_NOT_SELECTED)
            LegacyMrYesHelpers.log(msg)
            scope.launch { onFinished?.invoke(false, msg) }
            return
        }
        // Set before the launch, so a second call right after this one is refused.
        env.setNormalizeInProgress(true)
        scope.launch(Dispatchers.Default) {
            // null means success; otherwise holds the error text
            var failure: String? = null
            try {
                env.setLoading(true)
                env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_DEVICE)))
                LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_MRYES_STARTED))

                // The flow can report failure either by returning a message or by throwing, and
                // both paths set failure.
                val err = env.runMrYesFlow()
                failure = err
                if (err != null) {
                    LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_ERROR_LABEL) + ": $err")
                } else {
                    LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_MRYES_SUCCESS))
                }
            } catch (e: Exception) {
                // A missing or blank message falls back to toString, so failure is never null
                // here.
                val text = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
                failure = text
                LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_EXCEPTION_LABEL) + ": $text")
                AppLogger.error("LegacyMrYes", "legacyNormalizeDeviceLikeSave", e)
                AuditLogger.log(AuditAction.SETTINGS_CHANGE, I18n.deviceString(TrKey.OPS_AUDIT_MRYES_EXCEPTION_FMT, text))
            } finally {
                env.setLoading(false)
                // This is cleared in finally, so an exception cannot leave every later launch
                // refused.
                env.setNormalizeInProgress(false)
                // The refresh runs 500 ms later in its own coroutine, runCatching swallows its
                // errors, and it is not awaited, so onFinished may fire first.
                if (failure != null && env.currentDevice() != null) {
                    scope.launch {
                        delay(500)
                        runCatching { env.refreshFullInfo() }
                    }
                }
            }
            withContext(Dispatchers.Main) {
                onFinished?.invoke(failure == null, failure)
            }
        }
    }
}
