/*
 * Builds the environment objects through which session loading, snapshot building, ECL save and
 * load, hazard config writes, measurements and online phase logic reach DeviceManager state. Every
 * getter and action is a lambda over the manager, so it reads the state only when it is invoked.
 * Several environments touch the same fields: the session list, the session cache, the host-side
 * serial, dataBuilder and the loading flags and progress. The one suspend helper switches the
 * device off before a data catalog write, in a fixed order: read status, send SET_STATUS, wait,
 * then set the local status.
 */
package com.garvimex.hid

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.deviceops.EclLoadEnvironment
import com.garvimex.hid.deviceops.EclSaveWhenReadyEnvironment
import com.garvimex.hid.deviceops.HazardConfigWriteLaunchEnvironment
import com.garvimex.hid.deviceops.DeviceMeasureEnvironment
import com.garvimex.hid.deviceops.OnlinePhaseEnvironment
import com.garvimex.hid.deviceops.SessionGetEnvironment
import com.garvimex.hid.deviceops.SessionLoadApplyEnvironment
import com.garvimex.hid.deviceops.SessionSnapshotEnvironment
import kotlinx.coroutines.delay

/**
 * The session list, the session cache and the host serial are cleared together, so none of them
 * outlives the others.
 */
internal fun DeviceManager.sessionGetEnv(): SessionGetEnvironment =
    SessionGetEnvironment(
        sessionCache = sessionCacheOps,
        catalogSize = { sessionOps.sessionInfosValue.size },
        clearError = { sessionOps.clearError() },
        clearCatalogCache = {
            sessionOps.sessionInfosValue = emptyList()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        setSessionsCount = { sessionGetSetSessionsCount(this, it) },
        applyCachedData = { sessionGetApplyCachedData(this, it) },
        setLoading = { sessionGetSetLoading(this, it) },
        loadSessionsData = { withData, selected, forceRefresh ->
            instrument.loadSessionsDataImpl(withData, selected, forceRefresh)
        },
        recordError = { sessionGetRecordError(this, it) },
        clearProgress = {
            _loadingProgress.value = LoadingProgress()
        },
    )

/**
 * Each getter reads the manager's property when it is called, not when the environment is made, so
 * it always sees the current device and sessions.
 */
internal fun DeviceManager.sessionLoadApplyEnv(): SessionLoadApplyEnvironment =
    SessionLoadApplyEnvironment(
        currentDevice = { device },
        priorData = { data },
        existingCatalog = { sessionOps.sessionInfosValue },
        hostSessionDataDeviceSerial = { hostSessionDataDeviceSerial },
        sessionLoadEnv = { sessionLoadEnv() },
        applyOutcome = { outcome ->
            sessionLoadApplyApplyOutcome(this, outcome)
        },
        setLoading = { loading -> sessionLoadApplySetLoading(this, loading) },
    )

/**
 * The builder is read and then set to null, so each builder is built at most once; with no builder
 * this returns null.
 */
internal fun DeviceManager.sessionSnapshotEnv(): SessionSnapshotEnvironment =
    SessionSnapshotEnvironment(
        readSessionInfos = { sessionSnapshotReadSessionInfos(this, it) },
        createBuilder = { dev, sessions ->
            sessionSnapshotCreateBuilder(dev, sessions)
        },
        readMeasurements = { sessions, builder ->
            sessionSnapshotReadMeasurements(this, sessions, builder)
        },
        buildFromBuilder = {
            val b = dataBuilder
            val r = b?.build()
            dataBuilder = null
            r
        },
        clearBuilderOnError = { dataBuilder = null },
    )

/**
 * This asks for a load with session data and no selected session; the reset clears both loading
 * flags and the progress.
 */
internal fun DeviceManager.eclSaveWhenReadyEnv(): EclSaveWhenReadyEnvironment =
    EclSaveWhenReadyEnvironment(
        isFullCache = { ecl.isFullSessionDataCached() },
        loadAllSessions = { instrument.loadSessionsDataImpl(true, null) },
        saveEcl = { file -> eclSaveWhenReadySaveEcl(this, file) },
        clearLoadingState = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
    )

/**
 * Выключает прибор (SET_STATUS) перед записью каталога данных, если GET_STATUS вернул не OFF.
 */
internal suspend fun DeviceManager.ensureDeviceOffForDataCatalogWrite() {
    // With no attached device this returns without sending any command.
    val dev = device ?: return
    // The status is read from the device itself rather than from dev.status, so a stale local
    // status cannot skip the switch-off.
    val pkt = instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS))
    // Any parsed status other than OFF leads to the switch-off branch below.
    val parsed = Device.Builder.parseDeviceStatus(pkt)
    // When the device already reports OFF, nothing is sent and the loading progress is left
    // unchanged.
    if (parsed != DeviceStatus.OFF) {
        // The loading progress stays in its loading state when this returns; nothing here resets
        // it.
        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = I18n.deviceString(TrKey.OPS_SWITCH_DEVICE_OFF)
        )
        // This is the same SET_STATUS report with arguments 1 and 3 that legacyNormalizeEnv sends
        // as setStatusOff.
        instrument.perform(instrument.makeReport(UsbCommands.SET_STATUS, 1, 3))
        // The local status is set to OFF after a fixed 500 ms wait; GET_STATUS is not read again
        // to confirm it.
        delay(500L)
        // The update goes to the Device captured at the start, even if the manager's device
        // changes during the wait.
        dev.updateStatus(DeviceStatus.OFF)
    }
}

/**
 * Offers two write paths on the hazard helper, latch-only and with session clear, and both are
 * blocking calls. setLoading and recordError take a message and pass it, with this manager, to
 * their helpers. currentDevice reads the device at call time.
 */
internal fun DeviceManager.hazardConfigWriteLaunchEnv(): HazardConfigWriteLaunchEnvironment =
    HazardConfigWriteLaunchEnvironment(
        currentDevice = { device },
        setLoading = { msg -> hazardConfigWriteLaunchSetLoading(this, msg) },
        recordError = { msg -> hazardConfigWriteLaunchRecordError(this, msg) },
        writeLatchOnly = { hazard.writeHazardConfigLatchOnlyBlocking() },
        writeWithSessionClear = { hazard.writeHazardConfigWithSessionClearBlocking() },
    )

/**
 * Each call builds and sends a new report; performGetMeasureLast only reads the last value without
 * starting a measurement.
 */
internal fun DeviceManager.deviceMeasureEnv(): DeviceMeasureEnvironment =
    DeviceMeasureEnvironment(
        currentDevice = { device },
        performLetMeasureOnce = { instrument.perform(instrument.makeReport(UsbCommands.LET_MEASURE_ONCE)) },
        performGetMeasureLast = { instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST)) },
    )

/**
 * Built from a single lambda that passes the target device, the imported data and the file name,
 * with this manager, to eclLoadApplyImported.
 */
internal fun DeviceManager.eclLoadEnv(): EclLoadEnvironment =
    EclLoadEnvironment { dev, importedData, fileName ->
        eclLoadApplyImported(this, dev, importedData, fileName)
    }

/**
 * Зависимости функций онлайн-мониторинга над состоянием менеджера:
 * [DeviceManager] передаёт геттеры и коллбэки.
 */
internal fun DeviceManager.onlinePhaseEnv(): OnlinePhaseEnvironment =
    OnlinePhaseEnvironment(
        monitoringEnabled = { onlineOps.monitoringEnabled },
        ownerHidPath = { onlineOps.ownerHidPath },
        activeHidPath = { DeviceService.activeHidPath },
        uiPausedWithDeviceOn = { onlineOps.uiPausedWithDeviceOn },
        deviceStatus = { device?.status },
        historyNotEmpty = { onlineOps.history.isNotEmpty() },
        lastStopSavedToDevice = { onlineOps.lastStopSavedToDevice },
        deviceConnected = { device != null },
        monitoringPhase = { onlineOps.monitoringPhase },
        setMonitoringPhase = { phase -> onlinePhaseSetMonitoringPhase(this, phase) },
        clearOnlineHistory = { onlineOps.clearHistory() },
    )
