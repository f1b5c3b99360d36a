/*
 * Groups the callbacks the launch runner needs: device lookup, read-environment factory, blocking
 * time set and forced refresh.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

class DeviceTimeLaunchEnvironment(
    val currentDevice: () -> Device?,
    val readEnv: () -> DeviceTimeReadEnvironment,
    val setDeviceTimeBlocking: () -> Unit,
    val refreshDeviceTime: (Boolean) -> Unit
)
