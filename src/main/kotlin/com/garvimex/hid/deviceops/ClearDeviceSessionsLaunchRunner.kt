/*
 * Starts the erase work in a fire-and-forget coroutine on Dispatchers.Default and skips the launch
 * when no device is selected; the Boolean that runBlocking returns is discarded.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ClearDeviceSessionsLaunchRunner {

    fun launch(
        scope: CoroutineScope,
        currentDevice: () -> Device?,
        runBlocking: suspend () -> Boolean,
    ) {
        if (currentDevice() == null) return

        scope.launch(Dispatchers.Default) {
            runBlocking()
        }
    }
}
