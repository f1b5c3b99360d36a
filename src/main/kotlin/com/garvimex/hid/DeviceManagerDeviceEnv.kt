/*
 * Each function returns a fresh environment for one deviceops operation: the legacy save flow,
 * adjust refresh, hazard config write and latch clear, device reset, connect and disconnect, and
 * USB path handling. Lambdas such as { device } read the manager's field on each call. Bound
 * references such as usbHostState::setPaths instead fix their receiver object when the environment
 * is built. Reset and connect each clear the session cache together with
 * hostSessionDataDeviceSerial and empty the chart violation thresholds.
 */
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
        { progress -> legacyMrYesLaunchOnProgress(this, progress) },
        { legacyOps.normalizeInProgress },
        { value -> legacyMrYesLaunchSetNormalizeInProgress(this, value) },
        { device },
        { value -> legacyMrYesLaunchSetLoading(this, value) },
        { legacy.legacyMainFormSaveMrYesFlowBlocking() },
        { instrument.getFullInfoSuspend() },
    )

/**
 * This invalidateMeasurementCaches also clears the session cache and the serial it belongs to. The
 * one in hazardConfigWriteEnv clears only the instrument caches.
 */
internal fun DeviceManager.adjustRefreshEnv(): AdjustRefreshEnvironment =
    AdjustRefreshEnvironment(
        currentDevice = { device },
        readAdjustPayload = { instrument.readAdjustPayload() },
        setDevice = { d -> adjustRefreshSetDevice(this, d) },
        invalidateMeasurementCaches = {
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
        onProgress = { progress -> hazardConfigWriteOnProgress(this, progress) },
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        recordError = { text -> hazardConfigWriteRecordError(this, text) },
        currentDevice = { device },
        ensureDeviceOff = this::ensureDeviceOffForDataCatalogWrite,
        clearMft = { instrument.clearMftLikeLegacy() },
        clearHostMeasurementCaches = { instrument.clearHostMeasurementCaches() },
        readSessionInfos = { d -> hazardConfigWriteReadSessionInfos(this, d) },
        setCatalog = { list -> hazardConfigWriteSetCatalog(this, list) },
        writeConfig = { instrument.writeConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
    )

/**
 * The latch clear gets only the device, the config write and the alert refresh. It has no
 * permission check, error recording, progress callback or device-off step, all of which
 * hazardConfigWriteEnv supplies.
 */
internal fun DeviceManager.hazardLatchClearEnv(): HazardLatchClearEnvironment =
    HazardLatchClearEnvironment(
        currentDevice = { device },
        writeConfig = { instrument.writeConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
    )

/**
 * Each call to environment builds a new latch-clear environment, so its lambdas read device at
 * call time.
 */
internal fun DeviceManager.hazardLatchClearLaunchEnv(): HazardLatchClearLaunchEnvironment =
    HazardLatchClearLaunchEnvironment(
        currentDevice = { device },
        clearEnv = { hazardLatchClearEnv() },
    )

/**
 * Monitoring stops with switchToOff = false, unlike a USB switch, which passes true. The
 * lifecycle job is set to null after cancelling, so no stale job reference is left behind.
 */
internal fun DeviceManager.deviceResetEnv(): DeviceResetEnvironment =
    DeviceResetEnvironment(
        stopOnlineMonitoringWithoutOff = { online.stopOnlineMonitoring(switchToOff = false) },
        cancelOnlineLifecycleJob = {
            onlineLifecycleJob?.cancel()
            onlineLifecycleJob = null
        },
        clearOnlineStopFlags = { onlineOps.lastStopRequestedOff = false },
        clearOnlineHistory = { online.clearOnlineHistory() },
        clearConnectedDevice = {
            device = null
            _lastMeasure.value = null
            _deviceTime.value = null
        },
        clearMeasurementAndSessionState = {
            sessionOps.sessionsCountValue = 0
            sessionOps.sessionInfosValue = emptyList()
            _dataFlow.value = null
            _loadingProgress.value = LoadingProgress()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        resetLegacyOnDisconnect = { legacyOps.resetOnDeviceDisconnect() },
        clearChartViolationThresholds = { hazardOps.setChartViolationThresholds(emptyList()) },
    )

/**
 * Unlike a reset, this leaves device alone and also sets data to null. hostSessionDataDeviceSerial
 * is cleared together with the session cache so the two stay consistent.
 */
internal fun DeviceManager.deviceConnectEnv(): DeviceConnectEnvironment =
    DeviceConnectEnvironment(
        clearOfflineState = { ecl.clearOfflineDevice() },
        clearSessionHostState = {
            data = null
            _dataFlow.value = null
            sessionOps.sessionInfosValue = emptyList()
            sessionOps.sessionsCountValue = 0
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            _lastMeasure.value = null
        },
        resetLegacyUserChoice = { legacyOps.userChoseKeepSessions = false },
        clearChartViolationThresholds = { hazardOps.setChartViolationThresholds(emptyList()) },
        isNormalizeInProgress = { legacyOps.normalizeInProgress },
        scheduleForcedDeviceTimeRead = {
            scope.schedulePostConnectDeviceTimeRead {
                // A failed time read after connect is handed to a read scheduled on scope, and
                // this read is forced.
                instrument.getDeviceTime(force = true)
            }
        },
    )

/**
 * Builds a fresh reset environment on each call, so a disconnect runs the same host reset steps as
 * a device reset and sees the current field values.
 */
internal fun DeviceManager.deviceDisconnectEnv(): DeviceDisconnectEnvironment =
    DeviceDisconnectEnvironment(
        isNormalizeInProgress = { legacyOps.normalizeInProgress },
        resetHostState = {
            DeviceConnectOps.resetHostState(deviceResetEnv())
        },
    )

/**
 * The active path is read from DeviceService, while paths and hints are stored in usbHostState.
 */
internal fun DeviceManager.usbPathStateEnv(): UsbPathStateEnvironment =
    UsbPathStateEnvironment(
        setPaths = usbHostState::setPaths,
        setActivePath = usbHostState::setActivePath,
        activePathFromService = { DeviceService.activeHidPath },
        setHints = usbHostState::setHints,
        hints = usbHostState::pathSerialHints,
    )

/**
 * The path can be set in two ways: by request through usbSwitchIsOnlineMonitoringOnCurrent or directly on
 * DeviceService.
 */
internal fun DeviceManager.usbSwitchEnv(): UsbSwitchEnvironment =
    UsbSwitchEnvironment(
        activePathFromService = { DeviceService.activeHidPath },
        isOnlineMonitoringOnCurrent = { path -> usbSwitchIsOnlineMonitoringOnCurrent(this, path) },
        stopOnlineOnCurrentDevice = { online.stopOnlineMonitoringSuspend(switchToOff = true, awaitDeviceOff = true) },
        clearOnlineHistory = { online.clearOnlineHistory() },
        setActivePath = { path -> DeviceService.setActiveHidPath(path) },
    )
