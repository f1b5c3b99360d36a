package com.garvimex.hid.deviceops

/** Callbacks для disconnect flow. */
class DeviceDisconnectEnvironment(
    val isNormalizeInProgress: () -> Boolean,
    val resetHostState: () -> Unit,
)
