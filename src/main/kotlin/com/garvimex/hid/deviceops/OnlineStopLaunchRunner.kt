/*
 * Starts OnlineStopLifecycleRunner.stop in a new coroutine on the default dispatcher and returns
 * its Job at once, so the caller can cancel or join it.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object OnlineStopLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        env: OnlineStopLifecycleEnvironment,
        switchToOff: Boolean,
        awaitDeviceOff: Boolean,
    ): Job =
        scope.launch(Dispatchers.Default) {
            OnlineStopLifecycleRunner.stop(env, switchToOff, awaitDeviceOff)
        }
}
