/*
 * Derives eagerly started UI state from connected and offline device flows, preferring a live
 * connection and flagging when only an offline device exists.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

object DeviceUiStateFlows {
    fun uiDevice(
        scope: CoroutineScope,
        connected: StateFlow<Device?>,
        offline: StateFlow<Device?>,
        presentationRevision: StateFlow<Long>,
    ): StateFlow<Device?> =
        combine(connected, offline, presentationRevision) { c, o, _ -> c ?: o }
            .stateIn(scope, SharingStarted.Eagerly, null)

    fun isOfflineFromEclFile(
        scope: CoroutineScope,
        connected: StateFlow<Device?>,
        offline: StateFlow<Device?>,
    ): StateFlow<Boolean> =
        combine(connected, offline) { c, o -> c == null && o != null }
            .stateIn(scope, SharingStarted.Eagerly, false)
}
