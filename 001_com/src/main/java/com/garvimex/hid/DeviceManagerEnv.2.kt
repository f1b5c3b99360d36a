package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.hid.deviceops.ClearDeviceSessionsEnvironment
import com.garvimex.hid.deviceops.ConfigWriteEnvironment
import com.garvimex.hid.deviceops.OnlineRecordingSyncEnvironment
import com.garvimex.hid.deviceops.OnlineStartEnvironment

// Builds the environment objects that the device manager hands to clear-sessions, config-write,
// online-recording-sync and online-start operations, wiring their callbacks to the manager.
fun DeviceManager.clearDeviceSessionsEnv(): ClearDeviceSessionsEnvironment {
    // getDeviceStatus and setDeviceStatus each send a USB report on every call. resetLoading
    // clears the flag, the observable state and the progress together so they cannot disagree.
    return ClearDeviceSessionsEnvironment(
        setLoadingProgress = { progress -> clearDeviceSessionsEnvLambda0(this, progress) },
        setLoading = { loading -> clearDeviceSessionsEnvLambda1(this, loading) },
        resetLoading = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
        getDevice = { device },
        getDeviceStatus = {
            Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        setDeviceStatus = {
            instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3))
        },
        clearDeviceMft = { instrument.clearMftLikeLegacy() },
        eraseDeviceFlash = { instrument.eraseFlashLikeLegacy() },
        clearHostSessionsCache = {
            sessionOps.sessionsCountValue = 0
            sessionOps.sessionInfosValue = emptyList()
            instrument.clearHostMeasurementCaches()
        },
        getFullDeviceInfo = { instrument.getFullInfoSuspend() }
    )
}

/**
 * hasLegacyProcessConflict is a companion function reference, so its answer does not depend on
 * this manager's state.
 */
fun DeviceManager.configWriteEnv(): ConfigWriteEnvironment {
    return ConfigWriteEnvironment(
        clearLastConfigWriteError = { instrument.lastConfigWriteError = null },
        setLastConfigWriteError = { msg -> configWriteEnvLambda1(this, msg) },
        hasLegacyProcessConflict = DeviceService.Companion::hasLegacyProcessConflict,
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed },
        getActiveDevice = { device },
        writeConfigPayload = { payload -> configWriteEnvLambda4(this, payload) },
        setActiveDeviceStatus = { dev -> configWriteEnvLambda5(this, dev) }
    )
}

/**
 * clearSessionInfos also drops hostSessionDataDeviceSerial, so cached session data is no longer
 * tied to a device. refreshSessionsDataImpl varies only the force flag.
 */
fun DeviceManager.onlineRecordingSyncEnv(): OnlineRecordingSyncEnvironment {
    // clearUiPausedWithDeviceOn also resets uiPaused; the online-start environment does the same,
    // so keep the two in step.
    return OnlineRecordingSyncEnvironment(
        isMonitoringActiveForActiveDevice = { online.isMonitoringActiveForActiveDevice() },
        isUiPausedWithDeviceOn = { onlineOps.uiPausedWithDeviceOn },
        isLastStopSavedToDevice = { onlineOps.lastStopSavedToDevice },
        hasOnlineHistory = { onlineOps.history.isNotEmpty() },
        clearUiPausedWithDeviceOn = {
            onlineOps.uiPausedWithDeviceOn = false
            onlineOps.uiPaused = false
        },
        markLastStopSavedToDevice = {
            onlineOps.lastStopSavedToDevice = true
        },
        recomputeMonitoringPhase = { online.recomputeMonitoringPhase() },
        clearSessionInfos = {
            sessionOps.sessionInfosValue = emptyList()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        refreshSessionsDataImpl = { force -> instrument.loadSessionsDataImpl(false, null, force) }
    )
}

/**
 * The interval is captured when the environment is built, and normalizeIntervalSec returns it
 * unchanged, so each start with a different interval needs a fresh environment.
 */
fun DeviceManager.onlineStartEnv(intervalSec: Int): OnlineStartEnvironment {
    // Every callback reads the manager's state when it is invoked, not when it is built, so flags
    // such as monitoringEnabled or ownerHidPath reflect changes made during the start sequence.
    return OnlineStartEnvironment(
        normalizeIntervalSec = { intervalSec },
        getActiveHidPath = { DeviceService.activeHidPath },
        getDevice = { device },
        isMonitoringEnabled = { onlineOps.monitoringEnabled },
        isUiPausedWithDeviceOn = { onlineOps.uiPausedWithDeviceOn },
        hasOnlineHistory = { onlineOps.history.isNotEmpty() },
        isLastStopRequestedOff = { onlineOps.lastStopRequestedOff },
        getOwnerHidPath = { onlineOps.ownerHidPath },
        joinLifecycleJob = { onlineLifecycleJob?.join() },
        setMonitoringEnabled = { onlineStartEnvLambda8(this, it) },
        clearUiPausedWithDeviceOn = {
            onlineOps.uiPausedWithDeviceOn = false
            onlineOps.uiPaused = false
        },
        setMonitoringActiveForHidPath = { monitoringActive ->
            onlineStartEnvLambda10(this, monitoringActive)
        },
        clearOnlineHistory = { online.clearOnlineHistory() },
        getDeviceStatus = {
            Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        setActiveDeviceStatus = { dev, status -> onlineStartEnvLambda12(dev, status) },
        ensureOnlineStatusOff = { online.ensureOnlineStatusOff() },
        ensureOnlineStatusOn = { online.ensureOnlineStatusOn() },
        setOnlinePollingActiveForHidPath = { onlineStartEnvLambda13(this, it) },
        launchLoop = { online.launchOnlinePollingLoop() },
        initLastOnlineMeasure = { online.refreshLastMeasure() },
        recomputeMonitoringPhase = { online.recomputeMonitoringPhase() }
    )
}
