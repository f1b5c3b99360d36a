/*
 * Delegates online monitoring work to Ops and Runner objects, resolving the environment again on
 * each access, and re-exposes the state flows of ops. Stop and polling launches produce Jobs that
 * are handed back through the environment's assign callbacks. The only state kept here throttles
 * background GET_MEASURE_LAST requests: a timestamp and an atomic in-flight flag that the
 * refresh's onFinished callback clears.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.logging.AppLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Единый фасад онлайн/мониторинга поверх [OnlineDeviceOps]:
 * ensure*, фаза UI, polling/lifecycle, статус, фоновый GET_MEASURE_LAST.
 */
class OnlineManagerFacade(
    private val scope: CoroutineScope,
    val ops: OnlineDeviceOps,
    private val envProvider: () -> OnlineManagerFacadeEnvironment
) {

    /**
     * Each access calls envProvider, so one method may see different environments across its
     * reads.
     */
    private val env: OnlineManagerFacadeEnvironment get() = envProvider()

    /**
     * Set only by the compareAndSet in refreshLastMeasure and cleared only by its onFinished
     * callback.
     */
    private val lastMeasureRefreshInFlight = AtomicBoolean(false)

    /**
     * Holds the time the last refresh was scheduled, not when it finished; the initial zero lets
     * the first call pass.
     */
    @Volatile
    private var lastMeasureRefreshAtMs: Long = 0L

    val onlineUiPaused: StateFlow<Boolean> get() = ops.onlineUiPaused

    val onlineMonitoringPhase: StateFlow<OnlineMonitoringPhase> get() = ops.onlineMonitoringPhase

    val onlineMonitoringEnabled: StateFlow<Boolean> get() = ops.onlineMonitoringEnabled

    val onlineMonitoringOwnerHidPath: StateFlow<String?> get() = ops.onlineMonitoringOwnerHidPath

    val onlinePollIntervalSec: StateFlow<Int> get() = ops.onlinePollIntervalSec

    val onlineHistory: StateFlow<List<OnlineHistoryPoint>> get() = ops.onlineHistory

    fun setOnlinePollInterval(seconds: Int) {
        ops.setPollInterval(seconds)
    }

    fun clearOnlineHistory() {
        OnlinePhaseOps.clearHistoryAndRecompute(env.phaseEnv)
    }

    fun recomputeMonitoringPhase() {
        OnlinePhaseOps.recomputePhase(env.phaseEnv)
    }

    fun hasUnfinishedDeviceRecordingSession(): Boolean {
        return OnlinePhaseOps.hasUnfinishedDeviceRecording(env.phaseEnv)
    }

    fun shouldHighlightOnlineNavItem(): Boolean {
        return OnlinePhaseOps.shouldHighlightOnlineNavItem(env.phaseEnv)
    }

    fun isMonitoringActiveForActiveDevice(): Boolean {
        return OnlinePhaseOps.isMonitoringActiveForActiveDevice(env.phaseEnv)
    }

    fun deviceStatusChangeNeedsRecordingConfirm(from: DeviceStatus, to: DeviceStatus): Boolean {
        return OnlineMonitoringLogic.deviceStatusChangeNeedsRecordingConfirm(from, to)
    }

    suspend fun applyDeviceStatusChange(target: DeviceStatus): Boolean {
        return OnlineDeviceStatusChangeOps.apply(env.deviceStatusChangeEnv, target)
    }

    suspend fun ensureOnlineStatusOn(): Boolean = OnlineStatusOps.ensureOn(env.onlineStatusEnv)

    suspend fun ensureOnlineStatusOff(): Boolean = OnlineStatusOps.ensureOff(env.onlineStatusEnv)

    suspend fun ensureOnlineStatusWait(): Boolean = OnlineStatusOps.ensureWait(env.onlineStatusEnv)

    /**
     * The default interval is read from ops at the moment of the call.
     */
    suspend fun startOnlineMonitoring(intervalSec: Int = ops.pollIntervalSec): OnlineMonitoringStartResult {
        return OnlineStartRunner.start(env.onlineStartEnv(intervalSec))
    }

    fun launchOnlinePollingLoop() {
        env.assignPollingJob(
            OnlinePollingLaunchRunner.launch(scope, env.cancelPollingJob, env.onlinePollingEnv)
        )
    }

    /**
     * Останов без ожидания (fire-and-forget).
     */
    fun stopOnlineMonitoring(switchToOff: Boolean = true, awaitDeviceOff: Boolean = false) {
        val job = OnlineStopLaunchRunner.launch(
            scope,
            env.stopLifecycleEnv,
            switchToOff,
            awaitDeviceOff
        )
        env.assignLifecycleJob(job)
    }

    /**
     * Останов с ожиданием его завершения.
     */
    suspend fun stopOnlineMonitoringSuspend(switchToOff: Boolean = true, awaitDeviceOff: Boolean = false) {
        // Shares stopLifecycleEnv with stopOnlineMonitoring but runs in the caller's coroutine and
        // stores no Job.
        OnlineStopLifecycleRunner.stop(env.stopLifecycleEnv, switchToOff, awaitDeviceOff)
    }

    /**
     * Фоновый запрос GET_MEASURE_LAST с дросселем: не чаще интервала и не параллельно с предыдущим.
     */
    fun refreshLastMeasure() {
        val now = System.currentTimeMillis()
        // Example: with the last schedule at 1_000 ms, a call at 8_000 ms gives 7_000 < 10_000, so
        // the call returns without logging.
        if (now - lastMeasureRefreshAtMs < LAST_MEASURE_BACKGROUND_MIN_INTERVAL_MS) {
            return
        }
        // If a request is still running after the interval has passed, the call logs and skips and
        // leaves the timestamp unchanged.
        if (!lastMeasureRefreshInFlight.compareAndSet(false, true)) {
            AppLogger.info("TopBarPoll", "skip GET_MEASURE_LAST: previous request is still running")
            return
        }
        // Written only after the flag is won, so a skipped call does not push back the next
        // allowed one.
        lastMeasureRefreshAtMs = now
        AppLogger.info("TopBarPoll", "schedule GET_MEASURE_LAST")
        // With no current device, onFinished runs synchronously and releases the flag before this
        // method returns, but the timestamp still throttles the next call.
        OnlineLastMeasureRefreshOps.launchRefresh(
            scope = scope,
            env = env.lastMeasureRefreshEnv,
            onFinished = {
                lastMeasureRefreshInFlight.set(false)
                AppLogger.info("TopBarPoll", "finish GET_MEASURE_LAST")
            }
        )
    }

    private companion object {
        /** Интервал между фоновыми GET_MEASURE_LAST. */
        const val LAST_MEASURE_BACKGROUND_MIN_INTERVAL_MS: Long = 10_000L
    }
}
