package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.hid.deviceops.DeviceFullInfoEnvironment
import com.garvimex.hid.deviceops.DeviceTimeReadEnvironment
import com.garvimex.hid.deviceops.LegacyNormalizeEnvironment
import com.garvimex.hid.deviceops.OnlinePollingEnvironment

// Builds the environment objects for online polling, legacy normalization, full device info
// and device time reads, wiring DeviceManager members into their callbacks.
internal fun DeviceManager.onlinePollingEnv(): OnlinePollingEnvironment =
    OnlinePollingEnvironment(
        isMonitoringEnabled = { onlineOps.monitoringEnabled },
        ownerHidPath = { onlineOps.ownerHidPath },
        activeHidPath = { DeviceService.activeHidPath },
        pollIntervalSec = { onlineOps.pollIntervalSec },
        currentDevice = { device },
        performGetMeasureLast = {
            instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST))
        },
        onLastMeasure = { m -> _lastMeasure.value = m },
        appendHistoryPoint = { values, lastNum -> onlinePollingAppendHistoryPoint(values, lastNum) },
    )

/**
 * Each callback reads DeviceManager state when it is invoked, not when this environment is built,
 * so a reused environment sees the current device. clearHostCaches drops cached data, session
 * counts and infos, the session cache, the host-side serial and the last measure together, so no
 * state read before the erase outlives it.
 */
internal fun DeviceManager.legacyNormalizeEnv(): LegacyNormalizeEnvironment =
    LegacyNormalizeEnvironment(
        onProgress = { legacyNormalizeOnProgress(it) },
        currentDevice = { device },
        readStatus = {
            Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        setStatusOff = {
            instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3))
        },
        updateDeviceStatus = { dev, status ->
            legacyNormalizeUpdateDeviceStatus(dev, status)
        },
        clearMft = {
            instrument.clearMftLikeLegacy()
        },
        eraseFlash = {
            instrument.eraseFlashLikeLegacy()
        },
        clearHostCaches = {
            data = null
            _dataFlow.value = null
            sessionOps.sessionsCountValue = 0
            sessionOps.sessionInfosValue = emptyList()
            dataBuilder = null
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            _lastMeasure.value = null
        },
        writeConfig = { instrument.writeConfig() },
        getLastConfigWriteError = { instrument.lastConfigWriteError },
        setDeviceTime = { instrument.setDeviceTimeBlocking() },
        resetDeviceHid = { instrument.resetDeviceHidBlocking() },
    )

/**
 * The load with data is forced; the catalog-only load leaves forceRefresh at its default.
 * clearLoadingState resets the loading flag, the loading-state flow and
 * the progress together, so no loading indicator is left set on its own.
 */
internal fun DeviceManager.deviceFullInfoEnv(): DeviceFullInfoEnvironment =
    DeviceFullInfoEnvironment(
        performReport = { deviceFullInfoPerformReport(it) },
        makeReport = { deviceFullInfoMakeReport(it) },
        makeReportWithOffset = { cmd, count, offset ->
            deviceFullInfoMakeReportWithOffset(cmd, count, offset)
        },
        readAdjustPayload = { instrument.readAdjustPayload() },
        setDevice = { deviceFullInfoSetDevice(it) },
        activeHidPath = { DeviceService.activeHidPath },
        updateUsbPathHint = { path, label -> deviceFullInfoUpdateUsbPathHint(path, label) },
        isNormalizeInProgress = { legacyOps.normalizeInProgress },
        isLegacyAutoNormalizeSuppressed = { legacy.legacyAutoNormalizeSuppressed() },
        userChoseKeepSessions = { legacyOps.userChoseKeepSessions },
        pendingLegacyNonOffDecision = { legacyOps.pendingDecision },
        setPendingLegacyNonOffDecision = { deviceFullInfoSetPendingLegacyNonOffDecision(it) },
        loadSessionsWithData = {
            instrument.loadSessionsDataImpl(withData = true, selectedSessionIndexes = null, forceRefresh = true)
        },
        loadSessionsCatalogOnly = {
            instrument.loadSessionsDataImpl(withData = false, selectedSessionIndexes = null)
        },
        syncViolationThresholds = { hazard.syncViolationThresholdsFromDeviceConfig() },
        refreshHazardLatch = { hazard.refreshHazardLatchAlert() },
        clearLoadingState = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
    )

/**
 * The isBlocked callback reports true during a legacy normalize and also while optional
 * HID reads are held quiet, so either state counts as busy for time reads. resetHidTransport goes through
 * DeviceService rather than the instrument.
 */
internal fun DeviceManager.deviceTimeReadEnv(): DeviceTimeReadEnvironment =
    DeviceTimeReadEnvironment(
        isBlocked = {
            legacyOps.normalizeInProgress || legacy.optionalHidReadsQuietActive()
        },
        performTimeGet = {
            instrument.perform(instrument.makeReport(UsbCommands.TIME_GET))
        },
        onTimeRead = { dt -> _deviceTime.value = dt },
        resetFailureStreak = { legacy.resetTimeGetFailureStreak() },
        markFailureAndNeedSelfHeal = { requested -> deviceTimeReadMarkFailureAndNeedSelfHeal(requested) },
        resetHidTransport = { DeviceService.reset() },
    )
