package com.garvimex.hid

import com.garvimex.hid.deviceops.AdjustRefreshEnvironment
import com.garvimex.hid.deviceops.DeviceConnectEnvironment
import com.garvimex.hid.deviceops.DeviceConnectOps
import com.garvimex.hid.deviceops.DeviceDisconnectEnvironment
import com.garvimex.hid.deviceops.DeviceResetEnvironment
import com.garvimex.hid.deviceops.HazardConfigWriteEnvironment
import com.garvimex.hid.deviceops.HazardLatchClearEnvironment
import com.garvimex.hid.deviceops.HazardLatchClearLaunchEnvironment
import com.garvimex.hid.deviceops.LegacyMrYesLaunchEnvironment
import com.garvimex.hid.deviceops.UsbPathStateEnvironment
import com.garvimex.hid.deviceops.UsbSwitchEnvironment
import com.garvimex.hid.deviceops.schedulePostConnectDeviceTimeRead

/**
 * The arguments are positional, so their order must match the constructor's parameter order.
 */
internal fun DeviceManager.legacyMrYesLaunchEnv(): LegacyMrYesLaunchEnvironment =
    LegacyMrYesLaunchEnvironment(
        { progress -> legacyMrYesLaunchEnvLambda0(progress) },
        { legacyOps.normalizeInProgress },
        { value -> legacyMrYesLaunchEnvLambda2(value) },
        { device },
        { value -> legacyMrYesLaunchEnvLambda4(value) },
        { legacy.legacyMainFormSaveMrYesFlowBlocking() },
        { instrument.getFullInfoSuspend() },
    )

/**
 * This clearHostMeasurementCaches also clears the session cache and the serial it belongs to. The
 * one in hazardConfigWriteEnv clears only the instrument caches.
 */
internal fun DeviceManager.adjustRefreshEnv(): AdjustRefreshEnvironment =
    AdjustRefreshEnvironment(
        getConnectedDevice = { device },
        readAdjustPayload = { instrument.readAdjustPayload() },
        applyAdjustPayload = { d -> adjustRefreshEnvLambda2(d) },
        clearHostMeasurementCaches = {
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            instrument.clearHostMeasurementCaches()
        },
        refreshLastMeasure = { online.refreshLastMeasure() },
    )

/**
 * The bound method reference keeps this DeviceManager as its receiver.
 */
internal fun DeviceManager.hazardConfigWriteEnv(): HazardConfigWriteEnvironment =
    HazardConfigWriteEnvironment(
        forceLatest = { progress -> hazardConfigWriteEnvLambda0(progress) },
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        persistRequestedFabFilename = { text -> hazardConfigWriteEnvLambda2(text) },
        getDevice = { device },
        ensureDeviceOffForDataCatalogWrite = this::ensureDeviceOffForDataCatalogWrite,
        clearMftLikeLegacy = { instrument.clearMftLikeLegacy() },
        clearHostMeasurementCaches = { instrument.clearHostMeasurementCaches() },
        applyThresholdsAndParams = { d -> hazardConfigWriteEnvLambda6(d) },
        syncViolationsPreserve = { list -> hazardConfigWriteEnvLambda7(list) },
        writeConfig = { instrument.writeConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
    )

internal fun DeviceManager.hazardLatchClearEnv(): HazardLatchClearEnvironment =
    HazardLatchClearEnvironment(
        getDevice = { device },
        writeConfig = { instrument.writeConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
    )

/**
 * Each call to environment builds a new latch-clear environment, so its lambdas read device at
 * call time.
 */
internal fun DeviceManager.hazardLatchClearLaunchEnv(): HazardLatchClearLaunchEnvironment =
    HazardLatchClearLaunchEnvironment(
        getDevice = { device },
        environment = { hazardLatchClearEnv() },
    )

/**
 * Monitoring stops with notifyDeviceOff = false, unlike a USB switch, which passes true. The
 * lifecycle job is set to null after cancelling, so no stale job reference is left behind.
 */
internal fun DeviceManager.deviceResetEnv(): DeviceResetEnvironment =
    DeviceResetEnvironment(
        stopOnlineMonitoring = { online.stopOnlineMonitoring(notifyDeviceOff = false) },
        cancelOnlineLifecycleJob = {
            onlineLifecycleJob?.cancel()
            onlineLifecycleJob = null
        },
        clearLastStopRequestedOff = { onlineOps.lastStopRequestedOff = false },
        clearOnlineHistory = { online.clearOnlineHistory() },
        resetDeviceInstance = {
            device = null
            _lastMeasure.value = null
            _deviceTime.value = null
        },
        resetDataAndLoadingState = {
            sessionOps.setSessionsCountValue(0)
            sessionOps.setSessionInfosValue(emptyList())
            _dataFlow.value = null
            _loadingProgress.value = LoadingProgress()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        resetLegacyHostState = { legacyOps.resetOnDeviceDisconnect() },
        clearHazardThresholdsCache = { hazardOps.chartViolationThresholds = emptyList() },
    )

/**
 * Unlike a reset, this leaves device alone and also sets data to null. hostSessionDataDeviceSerial
 * is cleared together with the session cache so the two stay consistent.
 */
internal fun DeviceManager.deviceConnectEnv(): DeviceConnectEnvironment =
    DeviceConnectEnvironment(
        clearOfflineDevice = { ecl.clearOfflineDevice() },
        clearSessionCachesForNewConnection = {
            data = null
            _dataFlow.value = null
            sessionOps.setSessionInfosValue(emptyList())
            sessionOps.setSessionsCountValue(0)
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            _lastMeasure.value = null
        },
        clearUserChoseKeepSessions = { legacyOps.userChoseKeepSessions = false },
        clearHazardThresholdsCache = { hazardOps.chartViolationThresholds = emptyList() },
        normalizeInProgress = { legacyOps.normalizeInProgress },
        onDeviceTimeReadFailureAfterConnect = {
            scope.schedulePostConnectDeviceTimeRead {
                // A failed time read after connect is handed to a read scheduled on scope, and
                // this read logs its error.
                instrument.getDeviceTime(logError = true)
            }
        },
    )

/**
 * Builds a fresh reset environment on each call, so a disconnect runs the same host reset steps as
 * a device reset and sees the current field values.
 */
internal fun DeviceManager.deviceDisconnectEnv(): DeviceDisconnectEnvironment =
    DeviceDisconnectEnvironment(
        getNormalizeInProgress = { legacyOps.normalizeInProgress },
        applyDisconnectHostReset = {
            DeviceConnectOps.resetHostState(deviceResetEnv())
        },
    )

/**
 * The active path is read from DeviceService, while paths and hints are stored in usbHostState.
 */
internal fun DeviceManager.usbPathStateEnv(): UsbPathStateEnvironment =
    UsbPathStateEnvironment(
        setAllPaths = usbHostState::setPaths,
        setActivePath = usbHostState::setActivePath,
        readActiveFromService = { DeviceService.activeHidPath },
        setSerialHintByPath = usbHostState::setHints,
        getSerialHintByPath = usbHostState::pathSerialHints,
    )

/**
 * The path can be set in two ways: by request through usbSwitchEnvLambda1 or directly on
 * DeviceService.
 */
internal fun DeviceManager.usbSwitchEnv(): UsbSwitchEnvironment =
    UsbSwitchEnvironment(
        readCurrentPath = { DeviceService.activeHidPath },
        requestSetActivePathOnService = { path -> usbSwitchEnvLambda1(path) },
        stopOnlineMonitoringSuspend = { online.stopOnlineMonitoringSuspend(notifyDeviceOff = true, true) },
        clearOnlineHistory = { online.clearOnlineHistory() },
        setActivePathOnService = { path -> DeviceService.setActiveHidPath(path) },
    )
