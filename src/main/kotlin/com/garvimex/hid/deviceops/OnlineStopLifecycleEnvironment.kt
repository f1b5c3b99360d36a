/*
 * Groups the callbacks OnlineStopLifecycleRunner calls; stopWithOffEnv is only invoked when the
 * stop switches the device off.
 */
package com.garvimex.hid.deviceops

class OnlineStopLifecycleEnvironment(
    val setLastStopRequestedOff: (Boolean) -> Unit,
    val disableMonitoring: () -> Unit,
    val cancelPolling: () -> Unit,
    val enterUiPauseWithDeviceOn: () -> Unit,
    val clearUiPauseAndMarkSaved: () -> Unit,
    val recomputePhase: () -> Unit,
    val stopWithOffEnv: () -> OnlineStopEnvironment,
)
