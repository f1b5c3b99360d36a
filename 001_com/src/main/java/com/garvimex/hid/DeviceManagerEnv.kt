package com.garvimex.hid

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.hid.deviceops.LegacyMrYesEnvironment
import com.garvimex.hid.deviceops.LegacyMrYesHelpers
import com.garvimex.hid.deviceops.SessionLoadEnvironment
import kotlinx.coroutines.delay

/** Публикация смены представления устройства для UI. */
internal fun DeviceManager.publishDevicePresentationChanged() {
    // The revision is bumped even when there is no device or no active HID path, so observers
    // always see the change.
    core.bumpDevicePresentationRevision()
    device?.let { d ->
        DeviceService.activeHidPath?.let { path ->
            val line = buildString {
                // A blank or whitespace-only name falls back to typeTitle. The hint reads like
                // "Name · SN 12345".
                append(d.name.trim().ifEmpty { d.typeTitle })
                append(" · SN ")
                append(d.serialNumber)
            }
            usbHostState.updateHint(path, line)
        }
    }
}

/**
 * Progress goes to both loading flows at once. dataBuilderBuild uses up the builder: it is cleared
 * after build, so a second call returns null until a new builder is set.
 */
internal fun DeviceManager.sessionLoadEnv() = SessionLoadEnvironment(
    sessionOps = sessionOps,
    sessionCache = sessionCacheOps,
    loadingProgressPublish = { p ->
        _loadingProgress.value = p
        _loadingSessionsProgress.value = p
    },
    deviceReadSessionsMeta = { d -> d.readSessionsMetadata() },
    deviceLoadSession = { s, b, cb -> device?.loadSession(s, b, cb) },
    deviceSetDataBuilder = { b -> dataBuilder = b },
    dataBuilderBuild = { dataBuilder?.let { it.build().also { dataBuilder = null } } ?: run { dataBuilder = null; null } },
    deviceGetLastMeasure = { d -> d.getLastMeasure() },
    afterLastMeasure = {
        hazard.syncViolationThresholdsFromDeviceConfig()
        hazard.refreshHazardLatchAlert()
    },
)

/**
 * delayMs blocks the calling thread with Thread.sleep, while the reload retry uses the suspending
 * delay.
 */
internal fun DeviceManager.legacyMrYesEnv() = LegacyMrYesEnvironment(
    operation = { p ->
        _loadingProgress.value = p
        _loadingSessionsProgress.value = p
    },
    isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
    getDevice = { device },
    setLastInstrumentOpError = { msg -> _lastInstrumentOpError.value = msg },
    getLastInstrumentWriteErrorCallback = { instrument.lastConfigWriteError },
    getDeviceStatus = {
        Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
    },
    stopMeasurement = { instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3)) },
    clearMftLikeLegacy = { instrument.clearMftLikeLegacy() },
    loadSessionInfo = { d -> d.loadSessionInfo() },
    applySessionsInfo = { list -> _sessions.value = list },
    clearSessionDataState = {
        data = null
        _dataFlow.value = null
        dataBuilder = null
        sessionCacheOps.clear()
        hostSessionDataDeviceSerial = null
        _lastMeasure.value = null
    },
    writeConfig = { instrument.writeConfig() },
    applyDeviceTime = { instrument.setDeviceTimeBlocking() },
    delayMs = { ms -> Thread.sleep(ms) },
    setLastResetAtMs = { ms -> lastResetAtMs = ms },
    resetDeviceBlocking = { instrument.resetDeviceHidBlocking() },
    refreshDeviceBasicInfoForPostReset = { instrument.getFullInfoSuspend() },
    reloadSessionsAfterReset = {
        // One retry after a short pause if the first reload fails
        runCatching { instrument.loadSessionsDataImpl(false, null) }.onFailure { e ->
            LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_RELOAD_AFTER_RESET_FMT, e))
            // If the first reload fails, wait 600 ms and try once more. An exception from this
            // second attempt is not caught, so it reaches the caller.
            delay(600)
            instrument.loadSessionsDataImpl(false, null)
        }
        Unit
    },
    toggleDeviceStatus = { instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3)) },
    waitUntilDeviceStable = { waitLabel ->
        LegacyMrYesHelpers.awaitStableConnectionPostReset(
            label = waitLabel,
            getStatus = { postResetStatusProbe() },
            isConnected = { postResetConnectionProbe() },
            currentDeviceStatus = { device?.status },
        )
    },
)
