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
        queryDeviceMonitoringEnabled = { onlineOps.monitoringEnabled },
        queryOnlinePollingDeviceKey = { onlineOps.ownerHidPath },
        queryActiveHidPath = { DeviceService.getActiveHidPath() },
        currentPollIntervalSec = { onlineOps.pollIntervalSec },
        currentDevice = { device },
        performGetMeasureLast = {
            instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST))
        },
        emitLastMeasure = { m -> _lastMeasure.value = m },
        complementLiveLastMeasure = { values, lastNum -> onlinePollingEnvLambda6(values, lastNum) },
    )

/**
 * Each callback reads DeviceManager state when it is invoked, not when this environment is built,
 * so a reused environment sees the current device. clearInMemoryState drops cached data, session
 * counts and infos, the session cache, the host-side serial and the last measure together, so no
 * state read before the erase outlives it.
 */
internal fun DeviceManager.legacyNormalizeEnv(): LegacyNormalizeEnvironment =
    LegacyNormalizeEnvironment(
        updateLoadingProgress = { legacyNormalizeEnvLambda0(it) },
        currentDevice = { device },
        readDeviceStatus = {
            Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        performSetStatus = {
            instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3))
        },
        finishNormalizationWithClearSvc = { dev, status ->
            legacyNormalizeEnvLambda2(dev, status)
        },
        clearMftAndTables = {
            instrument.clearMftLikeLegacy()
        },
        eraseFlash = {
            instrument.eraseFlashLikeLegacy()
        },
        clearInMemoryState = {
            data = null
            _dataFlow.value = null
            sessionOps.setSessionsCountValue(0)
            sessionOps.setSessionInfosValue(emptyList())
            dataBuilder = null
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            _lastMeasure.value = null
        },
        writeDeviceConfig = { instrument.writeConfig() },
        takeLastConfigWriteError = { instrument.lastConfigWriteError },
        performSetDeviceTime = { instrument.setDeviceTimeBlocking() },
        performResetDeviceHid = { instrument.resetDeviceHidBlocking() },
    )

/**
 * The forced session load also passes skipRecentLastMeasureSync = true; the plain load leaves that
 * argument at its default. clearLoadingState resets the loading flag, the loading-state flow and
 * the progress together, so no loading indicator is left set on its own.
 */
internal fun DeviceManager.deviceFullInfoEnv(): DeviceFullInfoEnvironment =
    DeviceFullInfoEnvironment(
        performHidCommand = { deviceFullInfoEnvLambda0(it) },
        performHidCommandAttempt = { deviceFullInfoEnvLambda1(it) },
        performHidCommandAttemptWithRetries = { cmd, count, offset ->
            deviceFullInfoEnvLambda2(cmd, count, offset)
        },
        requestAdjustPayloadForFullInfo = { instrument.readAdjustPayload() },
        onDeviceFullInstrument = { deviceFullInfoEnvLambda4(it) },
        activeHidPath = { DeviceService.getActiveHidPath() },
        destroyHidIfIdentityDiffers = { path, label -> deviceFullInfoEnvLambda6(path, label) },
        isLegacyNormalizeInProgress = { legacyOps.normalizeInProgress },
        legacyAutoNormalizeSuppressed = { legacy.legacyAutoNormalizeSuppressed() },
        userChoseKeepSessionsThisCycle = { legacyOps.userChoseKeepSessions },
        pendingLegacyDecision = { legacyOps.pendingDecision },
        applyLegacyNonOffDecision = { deviceFullInfoEnvLambda11(it) },
        loadSessionsDataWithForce = {
            instrument.loadSessionsDataImpl(force = true, onComplete = null, skipRecentLastMeasureSync = true)
        },
        loadSessionsData = {
            instrument.loadSessionsDataImpl(force = false, onComplete = null)
        },
        mirrorIstrumentThresholdsToDevice = { hazard.syncViolationThresholdsFromDeviceConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
        clearLoadingState = {
            setLoading(false)
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
    )

/**
 * The normalizeInProgress callback reports true during a legacy normalize and also while optional
 * HID reads are held quiet, so either state counts as busy for time reads. resetHid goes through
 * DeviceService rather than the instrument.
 */
internal fun DeviceManager.deviceTimeReadEnv(): DeviceTimeReadEnvironment =
    DeviceTimeReadEnvironment(
        normalizeInProgress = {
            legacyOps.normalizeInProgress || legacy.optionalHidReadsQuietActive()
        },
        performReadTime = {
            instrument.perform(instrument.makeReport(UsbCommands.TIME_GET))
        },
        setDeviceTime = { dt -> _deviceTime.value = dt },
        resetTimeGetFailureStreak = { legacy.resetTimeGetFailureStreak() },
        setDeviceInfoRequested = { requested -> deviceTimeReadEnvLambda4(requested) },
        resetHid = { DeviceService.reset() },
    )
