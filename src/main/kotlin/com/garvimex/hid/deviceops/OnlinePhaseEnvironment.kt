package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringPhase

/**
 * Узкий контракт для [OnlinePhaseOps].
 */
class OnlinePhaseEnvironment(
    val monitoringEnabled: () -> Boolean,
    val ownerHidPath: () -> String?,
    val activeHidPath: () -> String?,
    val uiPausedWithDeviceOn: () -> Boolean,
    val deviceStatus: () -> DeviceStatus?,
    val historyNotEmpty: () -> Boolean,
    val lastStopSavedToDevice: () -> Boolean,
    val deviceConnected: () -> Boolean,
    val monitoringPhase: () -> OnlineMonitoringPhase,
    val setMonitoringPhase: (OnlineMonitoringPhase) -> Unit,
    val clearOnlineHistory: () -> Unit,
)
