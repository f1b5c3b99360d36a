/*
 * Offers one entry point for device operations and delegates each call to an ops object or runner.
 * Each call fetches a fresh environment from envProvider, so it works with whatever device,
 * transport and callbacks are current at that moment. Fire-and-forget work is launched on the
 * supplied scope. The suspend variants run inline in the caller's coroutine. Raw HID calls go to
 * the hid delegate, and config state goes to the config facade. The class keeps only three pieces
 * of state itself: throttling state for device-time reads and the handle of the latest full-info
 * job.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Фасад операций с прибором: делегирует HID-вызовы, конфигурацию и запуск операций из окружения.
 */
class DeviceInstrumentFacade(
    private val scope: CoroutineScope,
    private val hid: DeviceHidBridgeDelegate,
    private val config: ConfigPublicFacade,
    private val envProvider: () -> DeviceInstrumentFacadeEnvironment,
) {
    /**
     * Holds the job returned by the most recent getFullInfo launch, so the next launch can cancel
     * it.
     */
    private var fullInfoJob: Job? = null

    /**
     * Set while a TIME_GET read is scheduled or running; cleared only by the onFinished callback
     * passed to launchRead.
     */
    private val deviceTimeReadInFlight = AtomicBoolean(false)

    /**
     * Volatile so that a timestamp written from one thread is visible to others. The starting
     * value of 0 lets the first non-forced call pass the interval check.
     */
    @Volatile
    private var lastDeviceTimeReadAtMs: Long = 0L

    fun stop() {
        UsbTransportOps.stop(envProvider().usbTransportEnv)
    }

    fun resetTransport() {
        UsbTransportOps.resetTransport(envProvider().usbTransportEnv)
    }

    fun resetDevice() {
        DeviceConnectOps.resetHostState(envProvider().deviceResetEnv)
    }

    fun getDeviceTime(force: Boolean = false) {
        val env = envProvider()

        val now = System.currentTimeMillis()
        // Example: with the last read at 20_000 and now at 25_000, the gap of 5_000 is under
        // 10_000, so the call returns unless force is set. Force skips only this check, not the
        // in-flight guard below.
        if (!force && now - lastDeviceTimeReadAtMs < DEVICE_TIME_BACKGROUND_MIN_INTERVAL_MS) {
            return
        }

        // Atomically claims the flag, so a second caller arriving before onFinished is rejected
        // instead of starting a parallel read.
        if (!deviceTimeReadInFlight.compareAndSet(false, true)) {
            AppLogger.info("TopBarPoll", "skip TIME_GET: previous request is still running")
            return
        }

        // The timestamp is recorded only after the flag is claimed and marks when the read was
        // scheduled, not when it finished; a call rejected above leaves it unchanged.
        lastDeviceTimeReadAtMs = now
        AppLogger.info("TopBarPoll", "schedule TIME_GET force=$force")

        DeviceTimeLaunchRunner.launchRead(
            scope = scope,
            env = env.deviceTimeLaunchEnv,
            force = force,
            onFinished = {
                deviceTimeReadInFlight.set(false)
                AppLogger.info("TopBarPoll", "finish TIME_GET")
            },
        )
    }

    fun setDeviceTime() {
        val env = envProvider()
        DeviceTimeLaunchRunner.launchSet(scope, env.deviceTimeLaunchEnv)
    }

    fun clearDeviceSessions() {
        val env = envProvider()
        ClearDeviceSessionsLaunchRunner.launch(
            scope = scope,
            currentDevice = env.currentDevice,
            runBlocking = env.clearDeviceSessionsBlocking,
        )
    }

    /**
     * Runs the clear flow on Dispatchers.Default and returns its Boolean result to the suspended
     * caller.
     */
    suspend fun clearDeviceSessionsBlocking(): Boolean =
        withContext(Dispatchers.Default) {
            val env = envProvider()
            ClearDeviceSessionsFlow.run(env.clearDeviceSessionsEnv)
        }

    fun getStatus() {
        val env = envProvider()
        DeviceStatusReadOps.refreshFromHid(env.deviceStatusReadEnv)
    }

    // Config write ops
    val lastConfigWriteError: String?
        get() = config.lastConfigWriteError

    fun setLastConfigWriteError(value: String?) {
        config.lastConfigWriteError = value
    }

    fun isConfigWriteAllowed(): Boolean = config.isConfigWriteAllowed

    fun writeConfig(): Boolean = config.writeConfig()

    fun refreshAdjustFromDevice(): Boolean = config.refreshAdjustFromDevice()

    /**
     * Пишет adjust-пакет через конфигурацию.
     */
    fun writeAdjust(payload: ByteArray): Boolean = config.writeAdjust(payload)

    // Measure/session/connect ops
    fun getFullInfo() {
        val env = envProvider()
        // The cancelExisting lambda reads fullInfoJob when it is invoked. During launch the field
        // still holds the previous job, and only after launch returns is it replaced by the new
        // one.
        fullInfoJob = DeviceFullInfoLaunchRunner.launch(
            scope = scope,
            cancelExisting = { fullInfoJob?.cancel() },
            runSuspend = env.getFullInfoSuspend,
        )
    }

    suspend fun getFullInfoSuspend() {
        val env = envProvider()
        DeviceFullInfoRunner.run(env.deviceFullInfoEnv)
    }

    fun getSessions(
        withData: Boolean = false,
        selectedSessionIndexes: Set<Int>? = null,
        forceRefresh: Boolean = false,
    ) {
        val env = envProvider()
        // The session list is fetched in a launched coroutine. With withData set,
        // selectedSessionIndexes narrows which sessions are loaded, and forceRefresh is handed to
        // the runner as-is.
        SessionGetLaunchRunner.launch(
            scope = scope,
            env = env.sessionGetEnv,
            withData = withData,
            selectedSessionIndexes = selectedSessionIndexes,
            forceRefresh = forceRefresh,
            currentDevice = env.currentDevice,
        )
    }

    suspend fun loadSessionsDataImpl(
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean = false,
    ) {
        val env = envProvider()
        SessionLoadApplyRunner.apply(
            env = env.sessionLoadApplyEnv,
            withData = withData,
            selectedSessionIndexes = selectedSessionIndexes,
            forceRefresh = forceRefresh,
        )
    }

    /**
     * Returns null when the measure ops produce no last measurement.
     */
    suspend fun oneMeasureAndReadLastMeasure(): LastMeasure? {
        val env = envProvider()
        return DeviceMeasureOps.oneMeasureAndReadLast(env.deviceMeasureEnv)
    }

    /**
     * Диагностика: сырые каналы последнего измерения как `unsigned shorts`.
     */
    suspend fun oneMeasureAndReadLastRawU16Channels(): Pair<Long, IntArray>? {
        val env = envProvider()
        return DeviceMeasureOps.oneMeasureAndReadLastRawU16(env.deviceMeasureEnv)
    }

    fun didConnectDevice() {
        val env = envProvider()
        DeviceConnectOps.onUsbConnect(env.deviceConnectEnv)
    }

    fun didDisconnectDevice() {
        val env = envProvider()
        DeviceConnectOps.onUsbDisconnect(env.deviceDisconnectEnv)
    }

    fun usbHidPathsChanged(paths: List<String>) {
        val env = envProvider()
        UsbPathStateOps.applyPathsChanged(env.usbPathStateEnv, paths)
    }

    /**
     * Сбрасывает кэши измерений на стороне хоста.
     */
    fun clearHostMeasurementCaches() {
        HostMeasurementCacheOps.clear(envProvider().hostMeasurementCacheEnv)
    }

    fun activeHidSwitched() {
        val env = envProvider()
        ActiveHidSwitchOps.onActiveHidSwitched(env.activeHidSwitchEnv)
    }

    suspend fun switchActiveUsbDeviceSuspend(path: String): Boolean {
        val env = envProvider()
        return UsbSwitchRunner.switchActive(env.usbSwitchEnv, path)
    }

    fun getDeviceData(
        sessionsToRead: List<SessionInfo>,
        onProgress: (Int, Int, Int, Int) -> Unit,
    ) {
        // The calls from here down go through the hid delegate rather than the environment, apart
        // from the two legacy blocking ops at the end.
        hid.getDeviceData(sessionsToRead, onProgress)
    }

    fun perform(report: List<Byte>): ByteArray =
        hid.perform(report)

    fun readSessionInfos(device: Device): List<SessionInfo> =
        hid.readSessionInfos(device)

    fun readAdjustPayload(): ByteArray =
        hid.readAdjustPayload()

    fun makeReport(command: UsbCommands): List<Byte> =
        hid.makeReport(command)

    fun makeReport(command: UsbCommands, count: Int, offset: Int = 0): List<Byte> =
        hid.makeReport(command, count, offset)

    fun clearMftLikeLegacy() {
        hid.clearMftLikeLegacy()
    }

    fun eraseFlashLikeLegacy() {
        hid.eraseFlashLikeLegacy()
    }

    fun setDeviceTimeBlocking() {
        LegacyHidBlockingOps.setDeviceTime(envProvider().legacyHidBlockingEnv)
    }

    fun resetDeviceHidBlocking() {
        LegacyHidBlockingOps.resetDevice(envProvider().legacyHidBlockingEnv)
    }

    private companion object {
        /**
         * Minimum gap between non-forced device-time reads, in milliseconds.
         */
        const val DEVICE_TIME_BACKGROUND_MIN_INTERVAL_MS = 10_000L
    }
}
