/*
 * Bundles callbacks that let the recording-stop sync read monitoring, pause and history state,
 * then clear flags, recompute the phase and reload the session catalog.
 */
package com.garvimex.hid.deviceops

class OnlineRecordingSyncEnvironment(
    val isMonitoringActiveForActiveDevice: () -> Boolean,
    val uiPausedWithDeviceOn: () -> Boolean,
    val lastStopSavedToDevice: () -> Boolean,
    val historyNotEmpty: () -> Boolean,
    val clearUiPauseFlags: () -> Unit,
    val markLastStopSavedToDevice: () -> Unit,
    val recomputePhase: () -> Unit,
    val clearSessionCatalog: () -> Unit,
    val reloadCatalog: suspend (Boolean) -> Unit,
)
