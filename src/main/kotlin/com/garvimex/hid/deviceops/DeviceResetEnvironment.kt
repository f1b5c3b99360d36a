package com.garvimex.hid.deviceops

/** Снимок колбэков для сброса состояния устройства. */
class DeviceResetEnvironment(
    val stopOnlineMonitoringWithoutOff: () -> Unit,
    val cancelOnlineLifecycleJob: () -> Unit,
    val clearOnlineStopFlags: () -> Unit,
    val clearOnlineHistory: () -> Unit,
    val clearConnectedDevice: () -> Unit,
    val clearMeasurementAndSessionState: () -> Unit,
    val resetLegacyOnDisconnect: () -> Unit,
    val clearChartViolationThresholds: () -> Unit,
)
