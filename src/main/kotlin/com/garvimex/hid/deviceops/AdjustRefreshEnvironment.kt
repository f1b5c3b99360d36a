/*
 * Supplies AdjustRefreshOps with device access, the raw adjust read, and cache and measurement
 * refresh hooks.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

class AdjustRefreshEnvironment(
    val currentDevice: () -> Device?,
    val readAdjustPayload: () -> ByteArray,
    val setDevice: (Device) -> Unit,
    val invalidateMeasurementCaches: () -> Unit,
    val refreshLastMeasure: () -> Unit,
)
