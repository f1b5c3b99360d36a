/*
 * Supplies AdjustWriteOps with the write permission check, current device, raw write, and
 * post-write refresh.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

class AdjustWriteEnvironment(
    val isConfigWriteAllowed: () -> Boolean,
    val currentDevice: () -> Device?,
    val writeAdjustPayload: (ByteArray) -> Unit,
    val refreshAdjustFromDevice: () -> Boolean,
)
