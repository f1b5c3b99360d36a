/*
 * Builds the environments for stopping online monitoring, online status and last-measure reads,
 * safe session saves, the legacy non-off dialog and legacy normalization. The lambdas write
 * straight into onlineOps, legacyOps, sessionOps and the manager's loading state, and call online,
 * instrument and legacy for device actions. Stopping clears monitoringEnabled and ownerHidPath
 * together, so usbSwitchIsOnlineMonitoringOnCurrent turns false. It also cancels the polling job
 * and then sets it to null. Busy checks and loading flags are read and written at call time. Only
 * the safe save launch holds a sub-environment built in advance.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.LegacyNonOffDialogEnvironment
import com.garvimex.hid.deviceops.LegacyNormalizeLaunchEnvironment
import com.garvimex.hid.deviceops.OnlineLastMeasureRefreshEnvironment
import com.garvimex.hid.deviceops.OnlineStatusEnvironment
import com.garvimex.hid.deviceops.OnlineStopEnvironment
import com.garvimex.hid.deviceops.OnlineStopLifecycleEnvironment
import com.garvimex.hid.deviceops.SafeSessionSaveEnvironment
import com.garvimex.hid.deviceops.SafeSessionSaveLaunchEnvironment

/**
 * Session list, cache and host serial are emptied together so no stale serial outlives its
 * sessions.
 */
fun DeviceManager.onlineStopEnv(): OnlineStopEnvironment = OnlineStopEnvironment(clearSessionCatalog = {
        sessionOps.sessionInfosValue = emptyList()
        sessionCacheOps.clear()
        hostSessionDataDeviceSerial = null
    }, ensureDeviceOff = { online.ensureOnlineStatusOff() }, reloadCatalog = { force ->
        instrument.loadSessionsDataImpl(
            false,
            null,
            forceRefresh = force
        )
    })

/**
 * Paused flags set both to true, while a saved stop clears them and marks lastStopSavedToDevice.
 */
fun DeviceManager.onlineStopLifecycleEnv(): OnlineStopLifecycleEnvironment = OnlineStopLifecycleEnvironment(setLastStopRequestedOff = {
        onlineStopLifecycleSetLastStopRequestedOff(this, it)
    }, disableMonitoring = {
        onlineOps.monitoringEnabled = false
        onlineOps.ownerHidPath = null
    }, cancelPolling = {
        onlinePollingJob?.cancel()
        onlinePollingJob = null
    }, enterUiPauseWithDeviceOn = {
        onlineOps.uiPausedWithDeviceOn = true
        onlineOps.uiPaused = true
    }, clearUiPauseAndMarkSaved = {
        onlineOps.uiPausedWithDeviceOn = false
        onlineOps.uiPaused = false
        onlineOps.lastStopSavedToDevice = true
    }, recomputePhase = { online.recomputeMonitoringPhase() }, stopWithOffEnv = { onlineStopEnv() })

/**
 * makeReport takes the environment's count and offset and passes them to onlineStatusMakeReport in
 * that order. makeStatusReport uses the report form without numbers. currentDevice is read each
 * time it is called.
 */
fun DeviceManager.onlineStatusEnv(): OnlineStatusEnvironment = OnlineStatusEnvironment(currentDevice = { device }, perform = { report -> onlineStatusPerform(this, report) }, makeReport = { cmd, count, offset ->
        onlineStatusMakeReport(
            this,
            cmd,
            count,
            offset
        )
    }, makeStatusReport = { cmd -> onlineStatusMakeStatusReport(this, cmd) })

/**
 * Always sends GET_MEASURE_LAST.
 */
fun DeviceManager.onlineLastMeasureRefreshEnv(): OnlineLastMeasureRefreshEnvironment = OnlineLastMeasureRefreshEnvironment(currentDevice = { device }, performGetMeasureLast = {
        instrument.perform(
            instrument.makeReport(
                UsbCommands.GET_MEASURE_LAST
            )
        )
    }, onLastMeasure = {
        onlineLastMeasureRefreshOnLastMeasure(
            this,
            it
        )
    })

/**
 * With no device, the display name is an empty string.
 */
fun DeviceManager.safeSessionSaveEnv(): SafeSessionSaveEnvironment = SafeSessionSaveEnvironment(onProgress = { safeSessionSaveOnProgress(this, it) },
    clearPendingLegacyDecision = { legacyOps.pendingDecision = null },
    ensureDeviceOff = { online.ensureOnlineStatusOff().also { publishDevicePresentationChanged() } },
    reloadCatalog = {
        instrument.loadSessionsDataImpl(false, null)
    },
    deviceName = { device?.name ?: "" })

/**
 * Save is refused while a legacy normalize or any load runs. clearLoading clears both loading
 * flags and swaps in a fresh LoadingProgress. saveEnv is built once, when this object is made.
 */
fun DeviceManager.safeSessionSaveLaunchEnv(): SafeSessionSaveLaunchEnvironment = SafeSessionSaveLaunchEnvironment(isBusy = {
        legacyOps.normalizeInProgress || isLoading
    },
    currentDevice = { device },
    setLoading = {
        isLoading = it
        _isLoadingState.value = it
    },
    clearLoading = {
        isLoading = false
        _isLoadingState.value = false
        _loadingProgress.value = LoadingProgress()
    },
    onProgress = { safeSessionSaveLaunchOnProgress(this, it) },
    saveEnv = safeSessionSaveEnv())

/**
 * Here the blocking check also counts isLoading, so the dialog waits for any load. Keep and erase
 * set the same flag, to true or false.
 */
fun DeviceManager.legacyNonOffDialogEnv(): LegacyNonOffDialogEnvironment = LegacyNonOffDialogEnvironment(currentDevice = { device },
    pendingDecision = { legacyOps.pendingDecision },
    isBusy = { legacyOps.normalizeInProgress || isLoading },
    markUserChoseKeepSessions = { legacyOps.userChoseKeepSessions = true },
    markUserChoseNormalize = { legacyOps.userChoseKeepSessions = false },
    clearPendingDecision = { legacyOps.pendingDecision = null },
    loadCatalogOnly = { instrument.getSessions(false) },
    startNormalizeLikeSave = { legacy.legacyNormalizeDeviceLikeSave(null) })

/**
 * Blocking here checks only normalizeInProgress, not isLoading, unlike the dialog environment. The
 * save flow runs before loadSessionsData, so the reload sees the normalized device.
 */
fun DeviceManager.legacyNormalizeLaunchEnv(): LegacyNormalizeLaunchEnvironment = LegacyNormalizeLaunchEnvironment(onProgress = { legacyNormalizeLaunchOnProgress(this, it) },
    isNormalizeInProgress = { legacyOps.normalizeInProgress },
    setNormalizeInProgress = { legacyOps.normalizeInProgress = it },
    currentDevice = { device },
    setLoading = { legacyNormalizeLaunchSetLoading(this, it) },
    runNormalizeAndReloadCatalog = {
        legacy.normalizeDeviceLegacySaveFlowBlocking()
        instrument.loadSessionsDataImpl(false, null)
    })
