/*
 * Extension functions on DeviceManager that notify the UI of device changes and wire the manager's
 * state and instrument operations into the environment objects used for session loading and the
 * legacy reset and reload routines. Each environment is built fresh, and its lambdas capture the
 * manager, so they read and write its current fields (device, dataBuilder, data, caches) when
 * called rather than when built. clearHostCaches resets the host-side data, flow, builder, session
 * cache, device serial and last measure together.
 */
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
    // The revision is bumped before the null checks, so it changes even when there is no device or
    // no active HID path; the hint is updated only when both are present.
    core.bumpDevicePresentationRevision()
    device?.let { d ->
        DeviceService.activeHidPath?.let { path ->
            val line = buildString {
                // A blank or whitespace-only name falls back to typeTitle, so a name of "  " shows
                // the type title instead of an empty label.
                append(d.name.trim().ifEmpty { d.typeTitle })
                append(" · SN ")
                // With name "Meter" and serial 123, the hint line reads "Meter · SN 123".
                append(d.serialNumber)
            }
            // The hint is keyed by the active HID path, so it describes whichever path is active
            // at call time.
            usbHostState.updateHint(path, line)
        }
    }
}

/**
 * buildAndClearDataBuilder uses up the builder: it is cleared
 * after build, so a second call returns null until a new builder is set.
 */
internal fun DeviceManager.sessionLoadEnv() = SessionLoadEnvironment(
    sessionOps = sessionOps,
    sessionCacheOps = sessionCacheOps,
    onProgress = { p -> sessionLoadOnProgress(p) },
    readSessionInfos = { d -> sessionLoadReadSessionInfos(d) },
    readSessionMeasurements = { s, b, cb -> sessionLoadReadSessionMeasurements(s, b, cb) },
    assignDataBuilder = { b -> dataBuilder = b },
    buildAndClearDataBuilder = { dataBuilder?.let { it.build().also { dataBuilder = null } } ?: run { dataBuilder = null; null } },
    readLastMeasure = { d -> sessionLoadReadLastMeasure(d) },
    onAfterDataLoad = {
        hazard.syncViolationThresholdsFromDeviceConfig()
        hazard.refreshHazardLatchAlert()
    },
)

/**
 * The reload retry uses the suspending delay.
 */
internal fun DeviceManager.legacyMrYesEnv() = LegacyMrYesEnvironment(
    onProgress = { p -> legacyMrYesOnProgress(p) },
    isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
    currentDevice = { device },
    setLastConfigWriteError = { msg -> legacyMrYesSetLastConfigWriteError(msg) },
    getLastConfigWriteError = { instrument.lastConfigWriteError },
    readStatus = {
        Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
    },
    setStatusOff = { instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3)) },
    clearMft = { instrument.clearMftLikeLegacy() },
    readSessionInfos = { d -> legacyMrYesReadSessionInfos(d) },
    setCatalog = { list -> legacyMrYesSetCatalog(list) },
    clearHostCaches = {
        data = null
        _dataFlow.value = null
        dataBuilder = null
        sessionCacheOps.clear()
        hostSessionDataDeviceSerial = null
        _lastMeasure.value = null
    },
    writeConfig = { instrument.writeConfig() },
    setDeviceTime = { instrument.setDeviceTimeBlocking() },
    extendHidQuiet = { ms -> legacyMrYesExtendHidQuiet(ms) },
    suppressAutoNormalize = { ms -> legacyMrYesSuppressAutoNormalize(ms) },
    resetDeviceHid = { instrument.resetDeviceHidBlocking() },
    refreshFullInfo = { instrument.getFullInfoSuspend() },
    reloadCatalog = {
        // One retry after a short pause if the first reload fails
        runCatching { instrument.loadSessionsDataImpl(false, null) }.onFailure { e ->
            LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_RELOAD_AFTER_RESET_FMT, e))
            // delay suspends the coroutine rather than blocking the thread, which is why
            // reloadCatalog must be called from a suspending context.
            delay(600)
            // Any exception from this second attempt is not caught here and propagates to the
            // caller of reloadCatalog.
            instrument.loadSessionsDataImpl(false, null)
        }
        Unit
    },
    performSetOff = { instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3)) },
    awaitStableAfterReset = { waitLabel ->
        LegacyMrYesHelpers.awaitStableConnectionPostReset(
            label = waitLabel,
            readStatus = {
                Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
            },
            refreshFullInfo = { instrument.getFullInfoSuspend() },
            deviceStatusFallback = { device?.status },
        )
    },
)
