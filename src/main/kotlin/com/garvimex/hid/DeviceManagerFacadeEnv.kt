/*
 * Builds the environment objects that DeviceManager's facades receive, and defines the extension
 * callbacks those environments use. Each builder packs lambdas and sub-environments into one
 * object. The lambdas read manager fields such as device, data and dataBuilder each time they run,
 * while sub-environments passed as plain calls are built once, when the builder runs. Session
 * loading, legacy steps, full-info reads, time reads, config writes and clearing all call into
 * instrument, configOps, legacy, legacyOps, sessionOps or usbHostState and keep no state here.
 * Progress from all of them lands in the one _loadingProgress flow.
 */
package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.deviceops.ConfigPublicFacadeEnvironment
import com.garvimex.hid.deviceops.DeviceInstrumentFacadeEnvironment
import com.garvimex.hid.deviceops.EclManagerFacadeEnvironment
import com.garvimex.hid.deviceops.HazardManagerFacadeEnvironment
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.hid.deviceops.OnlineManagerFacadeEnvironment
import com.garvimex.logging.AppLogger
import java.time.Instant

// Top-level functions that build the environment objects used by DeviceManager:
// the facade environment builders for online, config, hazard, ECL and instrument operations,
// plus the private helper lambdas they rely on for session loading, legacy handling,
// online polling, normalization, device info, time, clearing sessions and config writes.
 fun DeviceManager.onlineManagerFacadeEnvironment(): OnlineManagerFacadeEnvironment = OnlineManagerFacadeEnvironment(
    onlinePhaseEnv(),
    onlineStatusEnv(),
    onlineDeviceStatusChangeEnv(),
    onlineLastMeasureRefreshEnv(),
    { onlineStartEnv(it) },
    onlineStopLifecycleEnv(),
    onlinePollingEnv(),
    { onlineManagerFacadeAssignLifecycleJob(this, it) },
    { onlineManagerFacadeAssignPollingJob(this, it) },
    { onlinePollingJob?.cancel() }
)

 /**
  * Each lambda reads device when it is called, not when the environment is built, so facades see a
  * device assigned later.
  */
 fun DeviceManager.configPublicFacadeEnvironment(): ConfigPublicFacadeEnvironment = ConfigPublicFacadeEnvironment(
    { device },
    { currentPlatform },
    configWriteEnv(),
    adjustRefreshEnv(),
    adjustWriteEnv()
)

 /**
  * All three hazard sub-environments are built once, when this object is made, and are not rebuilt
  * on each use.
  */
 fun DeviceManager.hazardManagerFacadeEnvironment(): HazardManagerFacadeEnvironment = HazardManagerFacadeEnvironment(
    hazardConfigWriteLaunchEnv(),
    hazardConfigWriteEnv(),
    hazardLatchClearLaunchEnv()
)

 /**
  * device and data are read on demand, while the load, save and save-when-ready environments are
  * built once, here.
  */
 fun DeviceManager.eclManagerFacadeEnvironment(): EclManagerFacadeEnvironment = EclManagerFacadeEnvironment(
    { device },
    { data },
    eclLoadEnv(),
    eclSaveEnv(),
    eclSaveWhenReadyLaunchEnv()
)

 /**
  * Two entries call the instrument directly, for blocking session clearing and suspending full
  * info. The other environments are built once, at this call.
  */
 fun DeviceManager.deviceInstrumentFacadeEnvironment(): DeviceInstrumentFacadeEnvironment = DeviceInstrumentFacadeEnvironment(
    { device },
    usbTransportEnv(),
    deviceResetEnv(),
    deviceTimeLaunchEnv(),
    { instrument.clearDeviceSessionsBlocking() },
    clearDeviceSessionsEnv(),
    deviceStatusReadEnv(),
    deviceFullInfoEnv(),
    { instrument.getFullInfoSuspend() },
    sessionGetEnv(),
    sessionLoadApplyEnv(),
    deviceMeasureEnv(),
    deviceConnectEnv(),
    deviceDisconnectEnv(),
    usbPathStateEnv(),
    activeHidSwitchEnv(),
    usbSwitchEnv(),
    hostMeasurementCacheEnv(),
    legacyHidBlockingEnv()
)

 /**
  * readSessionMeasurements fills builder and reports progress through onProgress with four
  * integers. The Windows flag and the fast report path are passed in to it.
  */
 internal fun DeviceManager.sessionLoadReadSessionMeasurements(sessions: List<SessionInfo>, builder: DeviceData.Builder, onProgress: (Int, Int, Int, Int) -> Unit) {
        // With no device or no adjust data, no session measurements are read and the builder is
        // left untouched.
        device?.adjust?.let { adjust ->
            sessionHidReadOps.readSessionMeasurements(
                sessions,
                adjust,
                currentPlatform == Platform.WINDOWS,
                { sessionLoadPerformReportFast(it) },
                builder,
                onProgress
            )
        }
    }

 /**
  * Session measurement reads send raw report bytes through transport.performReportFast, not
  * through instrument.perform like other commands.
  */
 internal fun DeviceManager.sessionLoadPerformReportFast(it: ByteArray): ByteArray = transport.performReportFast(it)

 /**
  * Session loading, legacy handling, normalization and clearing all publish progress to the same
  * _loadingProgress flow.
  */
 internal fun DeviceManager.sessionLoadOnProgress(it: LoadingProgress) { _loadingProgress.value = it }

 /**
  * Storing the builder on the manager lets deviceHidBridgeEnv and sessionSnapshotReadMeasurements
  * reach the same dataBuilder field.
  */
 internal fun DeviceManager.sessionLoadSetDataBuilder(it: DeviceData.Builder) { dataBuilder = it }

 internal fun DeviceManager.sessionLoadReadLastMeasure(dev: Device): LastMeasure? {
        // A failed GET_MEASURE_LAST is only logged as a warning and yields null, so the rest of
        // session loading still goes ahead without a last measure.
        return runCatching { LastMeasure.makeWith(dev, instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST))) }
            .onFailure { e -> AppLogger.warn("Measure", "GET_MEASURE_LAST (after session catalog)", e) }
            .getOrNull()
    }

 /**
  * Reads the session catalog for the given device through the instrument.
  */
 internal fun DeviceManager.sessionLoadReadSessionInfos(it: Device): List<SessionInfo> = instrument.readSessionInfos(it)

 internal fun DeviceManager.legacyMrYesOnProgress(it: LoadingProgress) { _loadingProgress.value = it }

 internal fun DeviceManager.legacyMrYesSetLastConfigWriteError(it: String?) { instrument.setLastConfigWriteError(it) }

 internal fun DeviceManager.legacyMrYesReadSessionInfos(it: Device): List<SessionInfo> = instrument.readSessionInfos(it)

 /**
  * Replaces the whole session catalog with the given list.
  */
 internal fun DeviceManager.legacyMrYesSetCatalog(it: List<SessionInfo>) { sessionOps.setCatalog(it) }

 /**
  * The Long is forwarded unchanged to legacy.extendOptionalHidReadsQuiet.
  */
 internal fun DeviceManager.legacyMrYesExtendHidQuiet(it: Long) { legacy.extendOptionalHidReadsQuiet(it) }

 /**
  * The Long is forwarded unchanged to legacy.suppressLegacyAutoNormalize.
  */
 internal fun DeviceManager.legacyMrYesSuppressAutoNormalize(it: Long) { legacy.suppressLegacyAutoNormalize(it) }

 /**
  * Each polled measure replaces the value held in _lastMeasure.
  */
 internal fun DeviceManager.onlinePollingSetLastMeasure(it: LastMeasure) { _lastMeasure.value = it }

 /**
  * Every polled point is appended with the fixed third argument 1500.
  */
 internal fun DeviceManager.onlinePollingAppendHistoryPoint(values: DoubleArray, lastNum: Long) { onlineOps.appendHistoryPoint(values, lastNum, 1500) }

 internal fun DeviceManager.legacyNormalizeOnProgress(it: LoadingProgress) { _loadingProgress.value = it }

 /**
  * Not an extension, so it updates the device passed in rather than the manager's current device.
  */
 internal fun legacyNormalizeUpdateDeviceStatus(dev: Device, status: DeviceStatus) { dev.updateStatus(status) }

 internal fun DeviceManager.deviceFullInfoPerformReport(it: List<Byte>): ByteArray = instrument.perform(it)

 /**
  * The no-argument report form, for commands without count or offset.
  */
 internal fun DeviceManager.deviceFullInfoMakeReport(cmd: UsbCommands): List<Byte> = instrument.makeReport(cmd)

 /**
  * count and offset go to makeReport as its second and third arguments, in that order.
  */
 internal fun DeviceManager.deviceFullInfoMakeReportWithOffset(cmd: UsbCommands, count: Int, offset: Int): List<Byte> = instrument.makeReport(cmd, count, offset)

 /**
  * Replacing device here is seen by every facade lambda that reads device on demand.
  */
 internal fun DeviceManager.deviceFullInfoSetDevice(it: Device) { device = it }

 /**
  * Path and label go straight to usbHostState.updateHint.
  */
 internal fun DeviceManager.deviceFullInfoUpdateUsbPathHint(path: String, label: String) { usbHostState.updateHint(path, label) }

 /**
  * Passing null clears the pending decision. safeSessionSaveEnv and legacyNonOffDialogEnv clear it
  * the same way.
  */
 internal fun DeviceManager.deviceFullInfoSetPendingLegacyNonOffDecision(it: LegacyDeviceOps.LegacyNonOffDecision?) { legacyOps.pendingDecision = it }

 /**
  * Publishes the time read from the device to the _deviceTime flow.
  */
 internal fun DeviceManager.deviceTimeReadSetDeviceTime(it: Instant) { _deviceTime.value = it }

 /**
  * Returns whether the time-read failure now calls for self-healing.
  */
 internal fun DeviceManager.deviceTimeReadMarkFailureAndNeedSelfHeal(it: Boolean): Boolean = legacy.markTimeGetFailureAndNeedSelfHeal(it)

 /**
  * The config payload goes out in chunks under the WRT_CONFIG command. The Windows flag and
  * instrument.perform are passed so each chunk is sent the same way as other instrument commands.
  */
 internal fun DeviceManager.configWriteWriteConfigPayload(payload: ByteArray) {
        configOps.writePayloadInChunks(
            UsbCommands.WRT_CONFIG.value,
            payload,
            currentPlatform == Platform.WINDOWS,
            { instrument.perform(it) }
        )
    }

 /**
  * Records the text as the last config-write error on the instrument, the same place the hazard
  * and legacy callbacks write.
  */
 internal fun DeviceManager.configWriteRecordError(it: String) { instrument.setLastConfigWriteError(it) }

 /**
  * Clearing progress shares the _loadingProgress flow with loading and saving.
  */
 internal fun DeviceManager.clearDeviceSessionsOnProgress(it: LoadingProgress) { _loadingProgress.value = it }

 /**
  * The plain isLoading field and the observable _isLoadingState are always set together so they
  * cannot disagree.
  */
 internal fun DeviceManager.clearDeviceSessionsSetLoading(loading: Boolean) { isLoading = loading; _isLoadingState.value = loading }
