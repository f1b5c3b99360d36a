/*
 * Holds the current-device supplier and the trigger and read commands that DeviceMeasureOps runs
 * in sequence.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

class DeviceMeasureEnvironment(
    val currentDevice: () -> Device?,
    val performLetMeasureOnce: () -> Unit,
    val performGetMeasureLast: () -> ByteArray,
)
