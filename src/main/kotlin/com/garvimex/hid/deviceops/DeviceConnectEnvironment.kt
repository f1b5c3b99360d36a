package com.garvimex.hid.deviceops

/** Callbacks для connect flow. */
class DeviceConnectEnvironment(
    val clearOfflineState: () -> Unit,
    val clearSessionHostState: () -> Unit,
    val resetLegacyUserChoice: () -> Unit,
    val clearChartViolationThresholds: () -> Unit,
    val isNormalizeInProgress: () -> Boolean,
    val scheduleForcedDeviceTimeRead: () -> Unit,
)
