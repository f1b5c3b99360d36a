/*
 * Starts a session load in a coroutine on the given scope, and skips it entirely when there is no
 * current device.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Запуск загрузки сессий: проверка устройства и корутина. */
object SessionGetLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        env: SessionGetEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
        currentDevice: () -> Device?,
    ) {
        // The device is checked once, before launching, and errors are handled inside the run.
        if (currentDevice() == null) return
        scope.launch {
            SessionGetRunner.run(env, withData, selectedSessionIndexes, forceRefresh)
        }
    }
}
