package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus

/**
 * Узкий интерфейс для [OnlineStartRunner]: колбэки чтения состояния и действий,
 * нужные для старта онлайн-мониторинга.
 */
class OnlineStartEnvironment(
    val requestedIntervalSec: () -> Int,
    val activeHidPath: () -> String?,
    val currentDevice: () -> Device?,
    val isMonitoringEnabled: () -> Boolean,
    val uiPausedWithDeviceOn: () -> Boolean,
    val historyNotEmpty: () -> Boolean,
    val lastStopRequestedOff: () -> Boolean,
    val ownerHidPath: () -> String?,
    val awaitLifecycleIdle: suspend () -> Unit,
    val setPollInterval: (Int) -> Unit,
    val clearUiPauseFlags: () -> Unit,
    val setLastStopRequestedOff: (Boolean) -> Unit,
    val clearOnlineHistory: () -> Unit,
    val readLiveStatus: suspend () -> DeviceStatus,
    val updateDeviceStatus: (Device, DeviceStatus) -> Unit,
    val ensureStatusOff: suspend () -> Boolean,
    val ensureStatusOn: suspend () -> Boolean,
    val enableMonitoring: (String) -> Unit,
    val launchPolling: () -> Unit,
    val refreshLastMeasure: () -> Unit,
    val recomputePhase: () -> Unit,
)
