/*
 * Switches the device to a requested status through the environment callbacks and returns whether
 * it succeeded. A successful switch to OFF or WAIT also runs the post-recording sync.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

object OnlineDeviceStatusChangeOps {
    suspend fun apply(
        env: OnlineDeviceStatusChangeEnvironment,
        target: DeviceStatus,
    ): Boolean {
        // Any other status returns false without calling any callback.
        val result = when (target) {
            DeviceStatus.ON -> env.ensureOn()
            DeviceStatus.OFF -> env.ensureOff()
            DeviceStatus.WAIT -> env.ensureWait()
            else -> false
        }
        if (result && (target == DeviceStatus.OFF || target == DeviceStatus.WAIT)) {
            env.syncOnlineAfterRecordingStopped()
        }
        return result
    }
}
