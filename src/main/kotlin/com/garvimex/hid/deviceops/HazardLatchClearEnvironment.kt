package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Groups the callbacks for clearing a latch: device lookup, a config write returning success, and
 * alert refresh.
 */
class HazardLatchClearEnvironment(
    val currentDevice: () -> Device?,
    val writeConfig: () -> Boolean,
    val refreshHazardLatchAlert: () -> Unit
)
