/*
 * Each extension function returns a new environment object whose members are lambdas closing over
 * this DeviceManager. The deviceops operations can then read and change manager state without
 * holding the manager. Status reads in the clear-sessions and online-start environments go the
 * same way: instrument.perform on a GET_STATUS report, parsed by Device.Builder.parseDeviceStatus.
 * The session list is emptied from two places: clearHostCaches also zeros the session count and
 * clears the instrument caches, while clearSessionCatalog also empties the session cache.
 */
package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.hid.deviceops.ClearDeviceSessionsEnvironment
import com.garvimex.hid.deviceops.ConfigWriteEnvironment
import com.garvimex.hid.deviceops.OnlineRecordingSyncEnvironment
import com.garvimex.hid.deviceops.OnlineStartEnvironment

// Builds the environment objects that the device manager hands to clear-sessions, config-write,
// online-recording-sync and online-start operations, wiring their callbacks to the manager.
fun DeviceManager.clearDeviceSessionsEnv(): ClearDeviceSessionsEnvironment {
    // readStatus and setStatusOff each send a USB report on every call. clearLoadingState
    // clears the flag, the observable state and the progress together so they cannot disagree.
    return ClearDeviceSessionsEnvironment(
        onProgress = { progress -> clearDeviceSessionsOnProgress(progress) },
        setLoading = { loading -> clearDeviceSessionsSetLoading(loading) },
        clearLoadingState = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
        currentDevice = { device },
        readStatus = {
            Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        setStatusOff = {
            instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3))
        },
        clearMft = { instrument.clearMftLikeLegacy() },
        eraseFlash = { instrument.eraseFlashLikeLegacy() },
        clearHostCaches = {
            sessionOps.sessionsCountValue = 0
            sessionOps.sessionInfosValue = emptyList()
            instrument.clearHostMeasurementCaches()
        },
        refreshFullInfo = { instrument.getFullInfoSuspend() }
    )
}

/**
 * hasLegacyProcessConflict is a companion function reference, so its answer does not depend on
 * this manager's state.
 */
fun DeviceManager.configWriteEnv(): ConfigWriteEnvironment {
    // Every member except hasLegacyProcessConflict routes to this manager. clearError resets the
    // instrument's last config-write error to null, and recordError goes through
    // configWriteRecordError. verifyAfterWrite passes the manager itself, together with the
    // written device, to configWriteVerifyAfterWrite. currentDevice reads the device field on each
    // call, so the operation sees whichever device is current at that moment.
    return ConfigWriteEnvironment(
        clearError = { instrument.setLastConfigWriteError(null) },
        recordError = { msg -> configWriteRecordError(msg) },
        hasLegacyProcessConflict = DeviceService.Companion::hasLegacyProcessConflict,
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        currentDevice = { device },
        writeConfigPayload = { payload -> configWriteWriteConfigPayload(payload) },
        verifyAfterWrite = { dev -> configWriteVerifyAfterWrite(this, dev) }
    )
}

/**
 * clearSessionCatalog also drops hostSessionDataDeviceSerial, so cached session data is no longer
 * tied to a device. reloadCatalog varies only the force flag.
 */
fun DeviceManager.onlineRecordingSyncEnv(): OnlineRecordingSyncEnvironment {
    // clearUiPauseFlags also resets uiPaused; the online-start environment does the same,
    // so keep the two in step.
    return OnlineRecordingSyncEnvironment(
        isMonitoringActiveForActiveDevice = { online.isMonitoringActiveForActiveDevice() },
        uiPausedWithDeviceOn = { onlineOps.uiPausedWithDeviceOn },
        lastStopSavedToDevice = { onlineOps.lastStopSavedToDevice },
        historyNotEmpty = { onlineOps.history.isNotEmpty() },
        clearUiPauseFlags = {
            onlineOps.uiPausedWithDeviceOn = false
            onlineOps.uiPaused = false
        },
        markLastStopSavedToDevice = {
            onlineOps.lastStopSavedToDevice = true
        },
        recomputePhase = { online.recomputeMonitoringPhase() },
        clearSessionCatalog = {
            sessionOps.sessionInfosValue = emptyList()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        reloadCatalog = { force -> instrument.loadSessionsDataImpl(false, null, force) }
    )
}

/**
 * The interval is captured when the environment is built, and requestedIntervalSec returns it
 * unchanged, so each start with a different interval needs a fresh environment.
 */
fun DeviceManager.onlineStartEnv(intervalSec: Int): OnlineStartEnvironment {
    // Every callback reads the manager's state when it is invoked, not when it is built, so flags
    // such as monitoringEnabled or ownerHidPath reflect changes made during the start sequence.
    return OnlineStartEnvironment(
        requestedIntervalSec = { intervalSec },
        activeHidPath = { DeviceService.activeHidPath },
        currentDevice = { device },
        isMonitoringEnabled = { onlineOps.monitoringEnabled },
        uiPausedWithDeviceOn = { onlineOps.uiPausedWithDeviceOn },
        historyNotEmpty = { onlineOps.history.isNotEmpty() },
        lastStopRequestedOff = { onlineOps.lastStopRequestedOff },
        ownerHidPath = { onlineOps.ownerHidPath },
        awaitLifecycleIdle = { onlineLifecycleJob?.join() },
        setPollInterval = { onlineStartSetPollInterval(this, it) },
        clearUiPauseFlags = {
            onlineOps.uiPausedWithDeviceOn = false
            onlineOps.uiPaused = false
        },
        setLastStopRequestedOff = { monitoringActive ->
            onlineStartSetLastStopRequestedOff(this, monitoringActive)
        },
        clearOnlineHistory = { online.clearOnlineHistory() },
        readLiveStatus = {
            Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        updateDeviceStatus = { dev, status -> onlineStartUpdateDeviceStatus(dev, status) },
        ensureStatusOff = { online.ensureOnlineStatusOff() },
        ensureStatusOn = { online.ensureOnlineStatusOn() },
        enableMonitoring = { onlineStartEnableMonitoring(this, it) },
        launchPolling = { online.launchOnlinePollingLoop() },
        refreshLastMeasure = { online.refreshLastMeasure() },
        recomputePhase = { online.recomputeMonitoringPhase() }
    )
}
