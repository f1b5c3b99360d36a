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
fun DeviceManager.onlineStopEnv(): OnlineStopEnvironment = OnlineStopEnvironment(setEmptySessionInfos = {
        sessionOps.sessionInfosValue = emptyList()
        sessionCacheOps.clear()
        hostSessionDataDeviceSerial = null
    }, ensureOnlineStatusOff = { online.ensureOnlineStatusOff() }, loadSessionsData = { force ->
        instrument.loadSessionsDataImpl(
            false,
            null,
            forceRefreshFromDevice = force
        )
    })

/**
 * setIsLoading writes the field and the state flow together so readers of either agree. Paused
 * flags set both to true, while a saved stop clears them and marks lastStopSavedToDevice.
 */
fun DeviceManager.onlineStopLifecycleEnv(): OnlineStopLifecycleEnvironment = OnlineStopLifecycleEnvironment(setIsLoading = {
        isLoading = it
        _isLoadingState.value = it
    }, clearMonitor = {
        onlineOps.monitoringEnabled = false
        onlineOps.ownerHidPath = null
    }, cancelPollingJob = {
        onlinePollingJob?.cancel()
        onlinePollingJob = null
    }, applyPausedUiFlags = {
        onlineOps.uiPausedWithDeviceOn = true
        onlineOps.uiPaused = true
    }, applySavedStopUiFlags = {
        onlineOps.uiPausedWithDeviceOn = false
        onlineOps.uiPaused = false
        onlineOps.lastStopSavedToDevice = true
    }, recomputeMonitoringPhase = { online.recomputeMonitoringPhase() }, onlineStopEnv = { onlineStopEnv() })

fun DeviceManager.onlineStatusEnv(): OnlineStatusEnvironment = OnlineStatusEnvironment(currentDevice = { device }, performReport = { report -> instrument.perform(report) }, sendReport = { cmd, count, offset ->
        sendReport(
            cmd,
            count,
            offset
        )
    }, parseResponseData = { cmd -> parseResponseData(cmd) })

/**
 * Always sends GET_MEASURE_LAST.
 */
fun DeviceManager.onlineLastMeasureRefreshEnv(): OnlineLastMeasureRefreshEnvironment = OnlineLastMeasureRefreshEnvironment(currentDevice = { device }, sendReport = {
        instrument.perform(
            instrument.makeReport(
                UsbCommands.GET_MEASURE_LAST
            )
        )
    }, onlineUpdateErr = {
        onlineUpdateErr(
            it
        )
    })

/**
 * With no device, the display name is an empty string.
 */
fun DeviceManager.safeSessionSaveEnv(): SafeSessionSaveEnvironment = SafeSessionSaveEnvironment(updateLoadingProgress = { updateLoadingProgress(it) },
    clearLegacyPending = { legacyOps.pendingDecision = null },
    ensureOnlineStatusOff = { online.ensureOnlineStatusOff() },
    loadSessionsData = {
        instrument.loadSessionsDataImpl(false, null)
    },
    deviceDisplayName = { device?.name ?: "" })

/**
 * Save is refused while a legacy normalize or any load runs. resetProgress clears both loading
 * flags and swaps in a fresh LoadingProgress. env is built once, when this object is made.
 */
fun DeviceManager.safeSessionSaveLaunchEnv(): SafeSessionSaveLaunchEnvironment = SafeSessionSaveLaunchEnvironment(blockSaveForLegacy = {
        legacyOps.normalizeInProgress || isLoading
    },
    currentDevice = { device },
    setIsLoading = {
        isLoading = it
        _isLoadingState.value = it
    },
    resetProgress = {
        isLoading = false
        _isLoadingState.value = false
        _loadingProgress.value = LoadingProgress()
    },
    updateProgress = { updateLoadingProgress(null, it) },
    env = safeSessionSaveEnv())

/**
 * Here the blocking check also counts isLoading, so the dialog waits for any load. Keep and erase
 * set the same flag, to true or false.
 */
fun DeviceManager.legacyNonOffDialogEnv(): LegacyNonOffDialogEnvironment = LegacyNonOffDialogEnvironment(currentDevice = { device },
    legacyDialogDecision = { legacyOps.pendingDecision },
    legacyNormalizeBlocking = { legacyOps.normalizeInProgress || isLoading },
    setKeepSessions = { legacyOps.userChoseKeepSessions = true },
    setEraseSessions = { legacyOps.userChoseKeepSessions = false },
    clearDecision = { legacyOps.pendingDecision = null },
    getSessions = { instrument.getSessions(false) },
    normalizeLegacy = { legacy.legacyNormalizeDeviceLikeSave(null) })

/**
 * Blocking here checks only normalizeInProgress, not isLoading, unlike the dialog environment. The
 * save flow runs before loadSessionsData, so the reload sees the normalized device.
 */
fun DeviceManager.legacyNormalizeLaunchEnv(): LegacyNormalizeLaunchEnvironment = LegacyNormalizeLaunchEnvironment(setIsLoadingOnMain = { legacy.setIsLoading(it) },
    legacyNormalizeBlocking = { legacyOps.normalizeInProgress },
    setLegacyNormalizeBlocking = { legacyOps.normalizeInProgress = it },
    currentDevice = { device },
    updateLoadingProgress = { updateLoadingProgress(it) },
    normalizeLegacySaveFlow = {
        legacy.normalizeDeviceLegacySaveFlowBlocking()
        instrument.loadSessionsDataImpl(false, null)
    })
