/*
 * Runs the safe session save flow on a background coroutine, after first refusing when another
 * operation is busy or no device is connected. Each outcome reaches onFinished as an ok flag plus
 * an optional failure message. While the flow runs, the loading state is set, and it is cleared
 * before the result is delivered on the Main dispatcher.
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
 * Запуск [SafeSessionSaveFlow] из [CoroutineScope] с проверками занятости и подключения устройства.
 */
object SafeSessionSaveLaunchRunner {

    fun launch(
        scope: CoroutineScope,
        env: SafeSessionSaveLaunchEnvironment,
        onFinished: ((Boolean, String?) -> Unit)?
    ) {
        // The busy check runs before the device check, so if both hold, the busy message wins. The
        // callback is launched in scope rather than called directly.
        if (env.isBusy()) {
            val msg = I18n.deviceString(TrKey.OPS_OPERATION_BUSY)
            scope.launch { onFinished?.invoke(false, msg) }
            return
        }
        if (env.currentDevice() == null) {
            val msg = I18n.deviceString(TrKey.OPS_DEVICE_NOT_CONNECTED)
            scope.launch { onFinished?.invoke(false, msg) }
            return
        }
        scope.launch(Dispatchers.Default) {
            var ok = false
            var failure: String? = null
            try {
                env.setLoading(true)
                env.onProgress(
                    LoadingProgress(
                        true,
                        I18n.deviceString(TrKey.OPS_SAFE_SAVE_SWITCH_OFF_PROGRESS)
                    )
                )
                val result = SafeSessionSaveFlow.run(env.saveEnv)
                ok = result.ok
                failure = result.failure
            } catch (e: Exception) {
                // A null or blank message falls back to e.toString(), so failure is never null
                // after an exception.
                failure =
                    e.message?.takeIf { it.isNotBlank() } ?: e.toString()
                AppLogger.error(
                    "Session",
                    "saveCurrentSessionSafelyAndSwitchOff failed",
                    e
                )
            } finally {
                // Runs whether the flow returned or threw, and always before onFinished is called.
                env.clearLoading()
            }
            withContext(Dispatchers.Main) {
                onFinished?.invoke(ok, failure)
            }
        }
    }
}
