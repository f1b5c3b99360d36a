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
    { onlineManagerFacadeEnvironmentLambda0(this, it) },
    { onlineManagerFacadeEnvironmentLambda1(this, it) },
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

 fun DeviceManager.hazardManagerFacadeEnvironment(): HazardManagerFacadeEnvironment = HazardManagerFacadeEnvironment(
    hazardConfigWriteLaunchEnv(),
    hazardConfigWriteEnv(),
    hazardLatchClearLaunchEnv()
)

 fun DeviceManager.eclManagerFacadeEnvironment(): EclManagerFacadeEnvironment = EclManagerFacadeEnvironment(
    { device },
    { data },
    eclLoadEnv(),
    eclSaveEnv(),
    eclSaveWhenReadyLaunchEnv()
)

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

 internal fun DeviceManager.sessionLoadEnvLambda2(sessions: List<SessionInfo>, builder: DeviceData.Builder, onProgress: (Int, Int, Int, Int) -> Unit) {
        // With no device or no adjust data, no session measurements are read and the builder is
        // left untouched.
        device?.adjust?.let { adjust ->
            sessionHidReadOps.readSessionMeasurements(
                sessions,
                adjust,
                currentPlatform == Platform.WINDOWS,
                { sessionLoadEnvLambda2_0(it) },
                builder,
                onProgress
            )
        }
    }

 /**
  * Session measurement reads send raw report bytes through transport.performReportFast, not
  * through instrument.perform like other commands.
  */
 internal fun DeviceManager.sessionLoadEnvLambda2_0(it: ByteArray): ByteArray = transport.performReportFast(it)

 /**
  * Session loading, legacy handling, normalization and clearing all publish progress to the same
  * _loadingProgress flow.
  */
 internal fun DeviceManager.sessionLoadEnvLambda0(it: LoadingProgress) { _loadingProgress.value = it }

 internal fun DeviceManager.sessionLoadEnvLambda3(it: DeviceData.Builder) { dataBuilder = it }

 internal fun DeviceManager.sessionLoadEnvLambda5(dev: Device): LastMeasure? {
        // A failed GET_MEASURE_LAST is only logged as a warning and yields null, so the rest of
        // session loading still goes ahead without a last measure.
        return runCatching { LastMeasure.makeWith(dev, instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST))) }
            .onFailure { e -> AppLogger.warn("Measure", "GET_MEASURE_LAST (after session catalog)", e) }
            .getOrNull()
    }

 internal fun DeviceManager.sessionLoadEnvLambda1(it: Device): List<SessionInfo> = instrument.readSessionInfos(it)

 internal fun DeviceManager.legacyMrYesEnvLambda0(it: LoadingProgress) { _loadingProgress.value = it }

 internal fun DeviceManager.legacyMrYesEnvLambda3(it: String?) { instrument.setLastConfigWriteError(it) }

 internal fun DeviceManager.legacyMrYesEnvLambda6(it: Device): List<SessionInfo> = instrument.readSessionInfos(it)

 internal fun DeviceManager.legacyMrYesEnvLambda7(it: List<SessionInfo>) { sessionOps.setCatalog(it) }

 internal fun DeviceManager.legacyMrYesEnvLambda10(it: Long) { legacy.extendOptionalHidReadsQuiet(it) }

 internal fun DeviceManager.legacyMrYesEnvLambda11(it: Long) { legacy.suppressLegacyAutoNormalize(it) }

 internal fun DeviceManager.onlinePollingEnvLambda5(it: LastMeasure) { _lastMeasure.value = it }

 /**
  * Every polled point is appended with the fixed third argument 1500.
  */
 internal fun DeviceManager.onlinePollingEnvLambda6(values: DoubleArray, lastNum: Long) { onlineOps.appendHistoryPoint(values, lastNum, 1500) }

 internal fun DeviceManager.legacyNormalizeEnvLambda0(it: LoadingProgress) { _loadingProgress.value = it }

 internal fun legacyNormalizeEnvLambda2(dev: Device, status: DeviceStatus) { dev.updateStatus(status) }

 internal fun DeviceManager.deviceFullInfoEnvLambda0(it: List<Byte>): ByteArray = instrument.perform(it)

 internal fun DeviceManager.deviceFullInfoEnvLambda1(cmd: UsbCommands): List<Byte> = instrument.makeReport(cmd)

 internal fun DeviceManager.deviceFullInfoEnvLambda2(cmd: UsbCommands, count: Int, offset: Int): List<Byte> = instrument.makeReport(cmd, count, offset)

 /**
  * Replacing device here is seen by every facade lambda that reads device on demand.
  */
 internal fun DeviceManager.deviceFullInfoEnvLambda4(it: Device) { device = it }

 internal fun DeviceManager.deviceFullInfoEnvLambda6(path: String, label: String) { usbHostState.updateHint(path, label) }

 internal fun DeviceManager.deviceFullInfoEnvLambda11(it: LegacyDeviceOps.LegacyNonOffDecision?) { legacyOps.pendingDecision = it }

 internal fun DeviceManager.deviceTimeReadEnvLambda2(it: Instant) { _deviceTime.value = it }

 /**
  * Returns whether the time-read failure now calls for self-healing.
  */
 internal fun DeviceManager.deviceTimeReadEnvLambda4(it: Boolean): Boolean = legacy.markTimeGetFailureAndNeedSelfHeal(it)

 /**
  * The config payload goes out in chunks under the WRT_CONFIG command. The Windows flag and
  * instrument.perform are passed so each chunk is sent the same way as other instrument commands.
  */
 internal fun DeviceManager.configWriteEnvLambda4(payload: ByteArray) {
        configOps.writePayloadInChunks(
            UsbCommands.WRT_CONFIG.value,
            payload,
            currentPlatform == Platform.WINDOWS,
            { instrument.perform(it) }
        )
    }

 internal fun DeviceManager.configWriteEnvLambda1(it: String) { instrument.setLastConfigWriteError(it) }

 internal fun DeviceManager.clearDeviceSessionsEnvLambda0(it: LoadingProgress) { _loadingProgress.value = it }

 /**
  * The plain isLoading field and the observable _isLoadingState are always set together so they
  * cannot disagree.
  */
 internal fun DeviceManager.clearDeviceSessionsEnvLambda1(loading: Boolean) { isLoading = loading; _isLoadingState.value = loading }
