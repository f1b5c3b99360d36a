package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.hidFileCtrlParamWireBytes
import com.garvimex.hid.deviceops.SessionLoadOutcome
import com.garvimex.hid.deviceops.SessionSnapshotOps
import java.io.File
import kotlinx.coroutines.Job

// This file is one piece of the DeviceManager helpers: it holds the private bodies of
// lambdas that wire the manager's environment to its operations, state flows and instrument.

internal fun configWriteEnvLambda5(manager: DeviceManager, dev: Device): Boolean {
    // The read and refresh lambdas go to verifyAfterConfigWrite, and the message is its failure
    // text. Observers are told of the new presentation only when that check returns true.
    val ok = manager.configOps.verifyAfterConfigWrite(dev, { manager.instrument.readAdjustPayload() }, { manager.instrument.refreshAdjustFromDevice() }, "Не удалось перечитать юстировку после записи конфигурации.")
    if (ok) manager.publishDevicePresentationChanged()
    return ok
}

internal fun onlineStartEnvLambda8(manager: DeviceManager, ms: Int) {
    manager.online.setOnlinePollInterval(ms)
}

internal fun onlineStartEnvLambda10(manager: DeviceManager, stopRequestedOff: Boolean) {
    manager.onlineOps.lastStopRequestedOff = stopRequestedOff
}

internal fun onlineStartEnvLambda12(dev: Device, status: DeviceStatus) {
    dev.updateStatus(status)
}

internal fun onlineStartEnvLambda13(manager: DeviceManager, path: String) {
    // The owner path is stored before monitoring is enabled. usbSwitchEnvLambda1 needs both to
    // hold.
    manager.onlineOps.ownerHidPath = path
    manager.onlineOps.monitoringEnabled = true
}

internal fun onlineStopLifecycleEnvLambda0(manager: DeviceManager, off: Boolean) {
    manager.onlineOps.lastStopRequestedOff = off
}

internal fun onlineStatusEnvLambda1(manager: DeviceManager, packets: List<Byte>): ByteArray = manager.instrument.perform(packets)

internal fun onlineStatusEnvLambda2(manager: DeviceManager, cmd: UsbCommands, offset: Int, param: Int): List<Byte> = manager.instrument.makeReport(cmd, offset, param)

internal fun onlineStatusEnvLambda3(manager: DeviceManager, cmd: UsbCommands): List<Byte> = manager.instrument.makeReport(cmd)

internal fun onlineLastMeasureRefreshEnvLambda2(manager: DeviceManager, measure: LastMeasure) {
    manager._lastMeasure.value = measure
}

internal fun safeSessionSaveEnvLambda0(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

internal fun safeSessionSaveLaunchEnvLambda2(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    // The plain loading field and its state flow are always written together so readers of either
    // see the same value.
    manager._isLoadingState.value = loading
}

internal fun safeSessionSaveLaunchEnvLambda4(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

internal fun legacyNormalizeLaunchEnvLambda0(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

internal fun legacyNormalizeLaunchEnvLambda2(manager: DeviceManager, normalizeInProgress: Boolean) {
    manager.legacyOps.normalizeInProgress = normalizeInProgress
}

internal fun legacyNormalizeLaunchEnvLambda4(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    // Ending a load also resets progress to a fresh LoadingProgress, so the next run does not
    // start from the previous run's numbers.
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

internal fun legacyMrYesLaunchEnvLambda0(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

internal fun legacyMrYesLaunchEnvLambda2(manager: DeviceManager, normalizeInProgress: Boolean) {
    manager.legacyOps.normalizeInProgress = normalizeInProgress
}

internal fun legacyMrYesLaunchEnvLambda4(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

internal fun adjustRefreshEnvLambda2(manager: DeviceManager, dev: Device) {
    manager.device = dev
}

internal fun hazardConfigWriteEnvLambda0(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

internal fun hazardConfigWriteEnvLambda2(manager: DeviceManager, value: String) {
    manager.instrument.setLastConfigWriteError(value)
}

internal fun hazardConfigWriteEnvLambda6(manager: DeviceManager, dev: Device): List<SessionInfo> = manager.instrument.readSessionInfos(dev)

internal fun hazardConfigWriteEnvLambda7(manager: DeviceManager, list: List<SessionInfo>) {
    manager.sessionOps.setCatalog(list)
}

/**
 * This is true only while monitoring is on and the given path equals the stored owner path
 * exactly. If either differs, the result is false.
 */
internal fun usbSwitchEnvLambda1(manager: DeviceManager, path: String): Boolean = manager.onlineOps.monitoringEnabled && manager.onlineOps.ownerHidPath == path

internal fun sessionGetEnvLambda3(manager: DeviceManager, value: Int) {
    manager.sessionOps.sessionsCountValue = value
}

internal fun sessionGetEnvLambda4(manager: DeviceManager, data: DeviceData) {
    manager.data = data
    manager._dataFlow.value = data
}

internal fun sessionGetEnvLambda6(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

internal fun sessionGetEnvLambda7(manager: DeviceManager, value: String) {
    manager.sessionOps.recordError(value)
}

/**
 * Data, last measure and host serial all come from one outcome, so they stay consistent. Data goes
 * to both the field and the flow.
 */
internal fun sessionLoadApplyEnvLambda4(manager: DeviceManager, outcome: SessionLoadOutcome) {
    manager.data = outcome.data
    manager._dataFlow.value = outcome.data
    manager._lastMeasure.value = outcome.lastMeasure
    manager.hostSessionDataDeviceSerial = outcome.hostSessionDataDeviceSerial
}

internal fun sessionLoadApplyEnvLambda5(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

internal fun sessionSnapshotEnvLambda0(manager: DeviceManager, dev: Device): List<SessionInfo> = manager.instrument.readSessionInfos(dev)

/**
 * The same session list is passed for both list arguments.
 */
internal fun sessionSnapshotEnvLambda1(dev: Device, sessions: List<SessionInfo>): DeviceData.Builder = DeviceData.Builder(dev.adjust, sessions, sessions)

internal fun sessionSnapshotEnvLambda2(manager: DeviceManager, sessions: List<SessionInfo>, builder: DeviceData.Builder) {
    // The builder is assigned before getDeviceData runs. Its four-argument progress callback does
    // nothing.
    manager.dataBuilder = builder
    // Progress callback is ignored here.
    manager.instrument.getDeviceData(sessions) { _: Int, _: Int, _: Int, _: Int -> }
}

internal fun eclSaveWhenReadyEnvLambda1(manager: DeviceManager, file: File): Boolean = manager.ecl.saveEclConfig(file)

internal fun hazardConfigWriteLaunchEnvLambda1(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

internal fun hazardConfigWriteLaunchEnvLambda2(manager: DeviceManager, value: String?) {
    manager.instrument.setLastConfigWriteError(value)
}

internal fun eclLoadEnvLambda0(manager: DeviceManager, dev: Device, data: DeviceData?, fileName: String) {
    manager.eclOps.offlineDeviceValue = dev
    // Loading an ECL file clears the host session serial whether or not data came with the file.
    manager.hostSessionDataDeviceSerial = null
    // With no data, the session list becomes empty and the count becomes 0. This keeps the count
    // in line with the list.
    if (data != null) {
        manager.data = data
        manager._dataFlow.value = data
        // The count is taken from the same list that is stored, so it always equals its size.
        manager.sessionOps.sessionInfosValue = data.sessions
        manager.sessionOps.sessionsCountValue = data.sessions.size
    } else {
        manager.data = null
        manager._dataFlow.value = null
        manager.sessionOps.sessionInfosValue = emptyList()
        manager.sessionOps.sessionsCountValue = 0
    }
    // The file name is written last, after data and sessions are in place.
    manager.eclOps.offlineEclFileNameValue = fileName
}

internal fun onlinePhaseEnvLambda9(manager: DeviceManager, phase: OnlineMonitoringPhase) {
    manager.onlineOps.monitoringPhase = phase
}

internal fun legacyHidBlockingEnvLambda1(manager: DeviceManager, frames: List<Byte>): ByteArray = manager.instrument.perform(frames)

internal fun legacyHidBlockingEnvLambda2(manager: DeviceManager, cmd: UsbCommands): List<Byte> = manager.instrument.makeReport(cmd)

internal fun eclSaveEnvLambda3(manager: DeviceManager, dev: Device): DeviceData? = SessionSnapshotOps.readAllDataSnapshot(manager.sessionSnapshotEnv(), dev)

/**
 * The payload's wire bytes are worked out from the device's own type and flags.
 */
internal fun eclSaveEnvLambda4(dev: Device): ByteArray = dev.config.toWritablePayload(hidFileCtrlParamWireBytes(dev.type, dev.flags))

internal fun eclSaveEnvLambda5(manager: DeviceManager, snapshot: DeviceData) {
    manager.data = snapshot
    manager._dataFlow.value = snapshot
}

internal fun eclSaveWhenReadyLaunchEnvLambda2(manager: DeviceManager, file: File): Boolean = manager.ecl.saveEclConfig(file)

internal fun adjustWriteEnvLambda2(manager: DeviceManager, payload: ByteArray) {
    // The chunking flag is true only on Windows. Each chunk's perform result is discarded.
    manager.configOps.writePayloadInChunks(UsbCommands.WRT_ADJUST.value, payload, currentPlatform == Platform.WINDOWS, { seq: List<Byte> -> manager.instrument.perform(seq); Unit })
}

internal fun deviceTimeLaunchEnvLambda2(manager: DeviceManager, applyNow: Boolean) {
    manager.instrument.getDeviceTime(applyNow)
}

internal fun deviceStatusReadEnvLambda1(bytes: ByteArray): DeviceStatus = Device.Builder.parseDeviceStatus(bytes)

internal fun deviceStatusReadEnvLambda2(manager: DeviceManager, status: DeviceStatus) {
    // The status is dropped when the manager has no current device. onlineStartEnvLambda12 instead
    // updates the device it is handed.
    manager.device?.updateStatus(status)
}

internal fun onlineManagerFacadeEnvironmentLambda0(manager: DeviceManager, job: Job) {
    manager.onlineLifecycleJob = job
}

internal fun onlineManagerFacadeEnvironmentLambda1(manager: DeviceManager, job: Job) {
    manager.onlinePollingJob = job
}
