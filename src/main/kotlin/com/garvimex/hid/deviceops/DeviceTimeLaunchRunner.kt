/*
 * Starts device-time reads and writes on Dispatchers.Default coroutines, driving them through the
 * launch environment's callbacks and DeviceTimeOps.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DeviceTimeLaunchRunner {
    fun launchRead(scope: CoroutineScope, env: DeviceTimeLaunchEnvironment, force: Boolean) {
        launchRead(scope, env, force, onFinished = {})
    }

    fun launchRead(
        scope: CoroutineScope,
        env: DeviceTimeLaunchEnvironment,
        force: Boolean,
        onFinished: () -> Unit
    ) {
        // With no device, onFinished runs at once on the caller's thread and no coroutine starts.
        if (env.currentDevice() == null) {
            onFinished()
            return
        }
        scope.launch(Dispatchers.Default) {
            try {
                val readEnv = env.readEnv()
                DeviceTimeOps.readAndUpdate(readEnv, force)
            } finally {
                onFinished()
            }
        }
    }

    fun launchSet(scope: CoroutineScope, env: DeviceTimeLaunchEnvironment) {
        scope.launch(Dispatchers.Default) {
            try {
                env.setDeviceTimeBlocking()
                AppLogger.info("DeviceTime", "setDeviceTime OK")
                // A forced refresh follows only a successful set. An exception from either the set
                // or the refresh is logged, not rethrown.
                env.refreshDeviceTime(true)
            } catch (e: Exception) {
                AppLogger.warn("DeviceTime", "setDeviceTime error", e)
            }
        }
    }
}
