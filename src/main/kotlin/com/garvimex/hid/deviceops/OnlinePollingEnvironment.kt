package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure

/**
 * Узкий контракт для [OnlinePollingRunner].
 */
class OnlinePollingEnvironment(
    val isMonitoringEnabled: () -> Boolean,
    val ownerHidPath: () -> String?,
    val activeHidPath: () -> String?,
    val pollIntervalSec: () -> Int,
    val currentDevice: () -> Device?,
    val performGetMeasureLast: suspend () -> ByteArray,
    val onLastMeasure: (LastMeasure) -> Unit,
    val appendHistoryPoint: (q: DoubleArray, lastNum: Long) -> Unit,
)
