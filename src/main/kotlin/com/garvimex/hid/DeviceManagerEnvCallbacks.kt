/*
 * Small callbacks that the environment objects call back into DeviceManager. Each one writes a
 * manager field, pushes a value into one of its state flows, or forwards to instrument, configOps,
 * sessionOps, eclOps, onlineOps or legacyOps. None of them keeps state of its own. Where one
 * callback touches several pieces of state, it writes them in a fixed order so plain fields and
 * their flows agree: loading callbacks set isLoading and then _isLoadingState, and data callbacks
 * set data and then _dataFlow. The online callbacks keep monitoringEnabled and ownerHidPath in
 * step, and usbSwitchIsOnlineMonitoringOnCurrent reads both.
 */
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

internal fun configWriteVerifyAfterWrite(manager: DeviceManager, dev: Device): Boolean {
    // The read and refresh lambdas go to verifyAfterConfigWrite, and the message is its failure
    // text. Observers are told of the new presentation only when that check returns true.
    val ok = manager.configOps.verifyAfterConfigWrite(dev, { manager.instrument.readAdjustPayload() }, { manager.instrument.refreshAdjustFromDevice() }, "Не удалось перечитать юстировку после записи конфигурации.")
    if (ok) manager.publishDevicePresentationChanged()
    return ok
}

/**
 * The interval in milliseconds goes to the online helper unchanged, and no range check is made
 * here.
 */
internal fun onlineStartSetPollInterval(manager: DeviceManager, ms: Int) {
    manager.online.setOnlinePollInterval(ms)
}

/**
 * Records whether the last stop asked for the device to be turned off.
 * onlineStopLifecycleSetLastStopRequestedOff writes the same onlineOps field.
 */
internal fun onlineStartSetLastStopRequestedOff(manager: DeviceManager, stopRequestedOff: Boolean) {
    manager.onlineOps.lastStopRequestedOff = stopRequestedOff
}

/**
 * Updates whichever device it is handed, even one that is not the manager's current device.
 */
internal fun onlineStartUpdateDeviceStatus(dev: Device, status: DeviceStatus) {
    dev.updateStatus(status)
}

internal fun onlineStartEnableMonitoring(manager: DeviceManager, path: String) {
    // The owner path is stored before monitoring is enabled. usbSwitchIsOnlineMonitoringOnCurrent needs both to
    // hold.
    manager.onlineOps.ownerHidPath = path
    manager.onlineOps.monitoringEnabled = true
}

internal fun onlineStopLifecycleSetLastStopRequestedOff(manager: DeviceManager, off: Boolean) {
    manager.onlineOps.lastStopRequestedOff = off
}

/**
 * Sends already built report packets through the instrument and returns its raw reply bytes.
 */
internal fun onlineStatusPerform(manager: DeviceManager, packets: List<Byte>): ByteArray = manager.instrument.perform(packets)

/**
 * The two numbers go to instrument.makeReport as its second and third arguments, in the order
 * received.
 */
internal fun onlineStatusMakeReport(manager: DeviceManager, cmd: UsbCommands, offset: Int, param: Int): List<Byte> = manager.instrument.makeReport(cmd, offset, param)

/**
 * The one-argument makeReport overload, for commands that carry no offset or parameter.
 */
internal fun onlineStatusMakeStatusReport(manager: DeviceManager, cmd: UsbCommands): List<Byte> = manager.instrument.makeReport(cmd)

/**
 * Replaces the previous last measure in the flow, so nothing is kept from earlier measures.
 */
internal fun onlineLastMeasureRefreshOnLastMeasure(manager: DeviceManager, measure: LastMeasure) {
    manager._lastMeasure.value = measure
}

/**
 * Save progress goes into the same _loadingProgress flow that loading, normalization and clearing
 * use, so observers see only the latest writer's value.
 */
internal fun safeSessionSaveOnProgress(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

/**
 * Unlike the legacy, session and hazard SetLoading callbacks, this one leaves _loadingProgress as
 * it is when loading becomes false.
 */
internal fun safeSessionSaveLaunchSetLoading(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    // The plain loading field and its state flow are always written together so readers of either
    // see the same value.
    manager._isLoadingState.value = loading
}

internal fun safeSessionSaveLaunchOnProgress(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

internal fun legacyNormalizeLaunchOnProgress(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

/**
 * safeSessionSaveLaunchEnv, legacyNonOffDialogEnv and legacyNormalizeLaunchEnv all read this flag
 * as busy, so while it is true they hold back saves, the dialog and a second normalization.
 */
internal fun legacyNormalizeLaunchSetNormalizeInProgress(manager: DeviceManager, normalizeInProgress: Boolean) {
    manager.legacyOps.normalizeInProgress = normalizeInProgress
}

internal fun legacyNormalizeLaunchSetLoading(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    // Ending a load also resets progress to a fresh LoadingProgress, so the next run does not
    // start from the previous run's numbers.
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

internal fun legacyMrYesLaunchOnProgress(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

/**
 * Writes the same normalizeInProgress flag as the normalize launch, so either flow blocks the
 * other.
 */
internal fun legacyMrYesLaunchSetNormalizeInProgress(manager: DeviceManager, normalizeInProgress: Boolean) {
    manager.legacyOps.normalizeInProgress = normalizeInProgress
}

/**
 * Same three writes as legacyNormalizeLaunchSetLoading: a false value also swaps in a new
 * LoadingProgress.
 */
internal fun legacyMrYesLaunchSetLoading(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

/**
 * Replaces the manager's current device. Every lambda that reads device when called sees the new
 * one on its next call.
 */
internal fun adjustRefreshSetDevice(manager: DeviceManager, dev: Device) {
    manager.device = dev
}

internal fun hazardConfigWriteOnProgress(manager: DeviceManager, progress: LoadingProgress) {
    manager._loadingProgress.value = progress
}

/**
 * Takes only non-null text. The hazard launch variant further down also accepts null.
 */
internal fun hazardConfigWriteRecordError(manager: DeviceManager, value: String) {
    manager.instrument.setLastConfigWriteError(value)
}

internal fun hazardConfigWriteReadSessionInfos(manager: DeviceManager, dev: Device): List<SessionInfo> = manager.instrument.readSessionInfos(dev)

/**
 * Replaces the whole session catalog with the list just read from the device.
 */
internal fun hazardConfigWriteSetCatalog(manager: DeviceManager, list: List<SessionInfo>) {
    manager.sessionOps.setCatalog(list)
}

/**
 * This is true only while monitoring is on and the given path equals the stored owner path
 * exactly. If either differs, the result is false.
 */
internal fun usbSwitchIsOnlineMonitoringOnCurrent(manager: DeviceManager, path: String): Boolean = manager.onlineOps.monitoringEnabled && manager.onlineOps.ownerHidPath == path

/**
 * Sets only the count and leaves the session list as it is.
 */
internal fun sessionGetSetSessionsCount(manager: DeviceManager, value: Int) {
    manager.sessionOps.sessionsCountValue = value
}

/**
 * Cached data goes to the field first and then to the flow, so a flow observer never sees data the
 * field lacks.
 */
internal fun sessionGetApplyCachedData(manager: DeviceManager, data: DeviceData) {
    manager.data = data
    manager._dataFlow.value = data
}

/**
 * A false value also resets progress to a new LoadingProgress.
 */
internal fun sessionGetSetLoading(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

internal fun sessionGetRecordError(manager: DeviceManager, value: String) {
    manager.sessionOps.recordError(value)
}

/**
 * Data, last measure and host serial all come from one outcome, so they stay consistent. Data goes
 * to both the field and the flow.
 */
internal fun sessionLoadApplyApplyOutcome(manager: DeviceManager, outcome: SessionLoadOutcome) {
    manager.data = outcome.data
    manager._dataFlow.value = outcome.data
    manager._lastMeasure.value = outcome.lastMeasure
    manager.hostSessionDataDeviceSerial = outcome.hostSessionDataDeviceSerial
}

/**
 * Follows the same pattern as the other SetLoading callbacks: a false value resets progress.
 */
internal fun sessionLoadApplySetLoading(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

/**
 * Reads the session catalog through the instrument for the given device.
 */
internal fun sessionSnapshotReadSessionInfos(manager: DeviceManager, dev: Device): List<SessionInfo> = manager.instrument.readSessionInfos(dev)

/**
 * The same session list is passed for both list arguments.
 */
internal fun sessionSnapshotCreateBuilder(dev: Device, sessions: List<SessionInfo>): DeviceData.Builder = DeviceData.Builder(dev.adjust, sessions, sessions)

internal fun sessionSnapshotReadMeasurements(manager: DeviceManager, sessions: List<SessionInfo>, builder: DeviceData.Builder) {
    // The builder is assigned before getDeviceData runs. Its four-argument progress callback does
    // nothing.
    manager.dataBuilder = builder
    // Progress callback is ignored here.
    manager.instrument.getDeviceData(sessions) { _: Int, _: Int, _: Int, _: Int -> }
}

/**
 * Returns the Boolean from ecl.saveEclConfig. eclSaveWhenReadyLaunchSaveEclDirect makes the same
 * call.
 */
internal fun eclSaveWhenReadySaveEcl(manager: DeviceManager, file: File): Boolean = manager.ecl.saveEclConfig(file)

/**
 * A false value also resets progress to a new LoadingProgress.
 */
internal fun hazardConfigWriteLaunchSetLoading(manager: DeviceManager, loading: Boolean) {
    manager.isLoading = loading
    manager._isLoadingState.value = loading
    if (!loading) manager._loadingProgress.value = LoadingProgress()
}

/**
 * A null value is passed on to setLastConfigWriteError as it is.
 */
internal fun hazardConfigWriteLaunchRecordError(manager: DeviceManager, value: String?) {
    manager.instrument.setLastConfigWriteError(value)
}

internal fun eclLoadApplyImported(manager: DeviceManager, dev: Device, data: DeviceData?, fileName: String) {
    // The imported device becomes the offline device. eclSaveEnv and eclSaveWhenReadyLaunchEnv
    // fall back to it when no device is connected.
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

/**
 * Only stores the phase. Recomputing it from the online flags is done by
 * online.recomputeMonitoringPhase.
 */
internal fun onlinePhaseSetMonitoringPhase(manager: DeviceManager, phase: OnlineMonitoringPhase) {
    manager.onlineOps.monitoringPhase = phase
}

/**
 * Makes the same instrument calls as the online status callbacks, under names for the legacy
 * blocking environment.
 */
internal fun legacyHidBlockingPerform(manager: DeviceManager, frames: List<Byte>): ByteArray = manager.instrument.perform(frames)

internal fun legacyHidBlockingMakeReport(manager: DeviceManager, cmd: UsbCommands): List<Byte> = manager.instrument.makeReport(cmd)

/**
 * Builds a new session snapshot environment for every call, and may return null when no snapshot
 * is produced.
 */
internal fun eclSaveReadAllDataSnapshot(manager: DeviceManager, dev: Device): DeviceData? = SessionSnapshotOps.readAllDataSnapshot(manager.sessionSnapshotEnv(), dev)

/**
 * The payload's wire bytes are worked out from the device's own type and flags.
 */
internal fun eclSaveConfigPayload(dev: Device): ByteArray = dev.config.toWritablePayload(hidFileCtrlParamWireBytes(dev.type, dev.flags))

/**
 * The snapshot replaces the current data in both the field and the flow.
 */
internal fun eclSaveApplyDataSnapshot(manager: DeviceManager, snapshot: DeviceData) {
    manager.data = snapshot
    manager._dataFlow.value = snapshot
}

internal fun eclSaveWhenReadyLaunchSaveEclDirect(manager: DeviceManager, file: File): Boolean = manager.ecl.saveEclConfig(file)

internal fun adjustWriteWriteAdjustPayload(manager: DeviceManager, payload: ByteArray) {
    // The chunking flag is true only on Windows. Each chunk's perform result is discarded.
    manager.configOps.writePayloadInChunks(UsbCommands.WRT_ADJUST.value, payload, currentPlatform == Platform.WINDOWS, { seq: List<Byte> -> manager.instrument.perform(seq); Unit })
}

/**
 * applyNow is passed to getDeviceTime unchanged. deviceTimeLaunchEnv supplies it as its force
 * argument.
 */
internal fun deviceTimeLaunchRefreshDeviceTime(manager: DeviceManager, applyNow: Boolean) {
    manager.instrument.getDeviceTime(applyNow)
}

/**
 * Only parses the reply bytes and touches no manager state.
 */
internal fun deviceStatusReadParseStatus(bytes: ByteArray): DeviceStatus = Device.Builder.parseDeviceStatus(bytes)

internal fun deviceStatusReadUpdateDeviceStatus(manager: DeviceManager, status: DeviceStatus) {
    // The status is dropped when the manager has no current device. onlineStartUpdateDeviceStatus instead
    // updates the device it is handed.
    manager.device?.updateStatus(status)
}

/**
 * Keeps the lifecycle job in the manager so it can be reached later.
 */
internal fun onlineManagerFacadeAssignLifecycleJob(manager: DeviceManager, job: Job) {
    manager.onlineLifecycleJob = job
}

/**
 * The stored polling job is what onlineStopLifecycleEnv cancels and then sets to null.
 */
internal fun onlineManagerFacadeAssignPollingJob(manager: DeviceManager, job: Job) {
    manager.onlinePollingJob = job
}
