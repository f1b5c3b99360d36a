/*
 * Runs the start sequence for online monitoring through the callbacks in OnlineStartEnvironment.
 * It waits for the lifecycle to go idle, sets the poll interval, then picks one of three paths:
 * resume a paused session, start a fresh one, or reuse monitoring that is already enabled. A fresh
 * start clears the history, reads the live status, and may force the device OFF first. Every
 * successful path ends with launchPolling, refreshLastMeasure and recomputePhase in that order.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Последовательность запуска онлайн-мониторинга: выбор интервала опроса,
 * проверка статуса прибора и включение опроса.
 */
internal object OnlineStartRunner {
    suspend fun start(env: OnlineStartEnvironment): OnlineMonitoringStartResult {
        env.awaitLifecycleIdle()
        // A missing device, a missing config or a negative period becomes 0 before
        // resolvePollIntervalSec sees it.
        val devicePeriod = (env.currentDevice()?.config?.period ?: 0).coerceAtLeast(0)
        val effective = OnlineMonitoringLogic.resolvePollIntervalSec(
            devicePeriod,
            env.requestedIntervalSec(),
        )
        env.setPollInterval(effective)
        val pathNow = env.activeHidPath()
            ?: return OnlineMonitoringStartResult.CouldNotEnableOn
        // Resuming needs all four conditions: monitoring off, the UI paused with the device on, a
        // current status of ON, and non-empty history.
        val resume =
            !env.isMonitoringEnabled() &&
                env.uiPausedWithDeviceOn() &&
                env.currentDevice()?.status == DeviceStatus.ON &&
                env.historyNotEmpty()

        if (!env.isMonitoringEnabled()) {
            if (resume) {
                // продолжение приостановленной сессии: история не очищается
                env.clearUiPauseFlags()
                env.setLastStopRequestedOff(false)
            } else {
                env.clearOnlineHistory()
                val dev = env.currentDevice()
                if (dev != null) {
                    // A failure while reading or applying the live status is logged and the start
                    // goes on, but a CancellationException is rethrown so cancellation still stops
                    // the coroutine.
                    runCatching {
                        val liveStatus = env.readLiveStatus()
                        env.updateDeviceStatus(dev, liveStatus)
                        if (env.lastStopRequestedOff() && liveStatus == DeviceStatus.ON) {
                            AppLogger.warn(
                                "Online",
                                "Device still ON after stop-with-save; retry OFF before new session",
                            )
                            if (!env.ensureStatusOff()) {
                                // Because runCatching takes an inline lambda, this return leaves
                                // start itself, not just the block.
                                return OnlineMonitoringStartResult.CouldNotEnableOn
                            }
                            delay(650L)
                        }
                    }.onFailure {
                        if (it is CancellationException) throw it
                        AppLogger.warn("Online", "GET_STATUS before startOnlineMonitoring", it)
                    }
                }
                env.setLastStopRequestedOff(false)
            }
        }

        // Here monitoring was already on, so it is reused only if its owner matches the active
        // path captured earlier.
        if (env.isMonitoringEnabled()) {
            if (env.ownerHidPath() != pathNow) {
                AppLogger.warn(
                    "Online",
                    "startOnlineMonitoring: owner mismatch active=$pathNow owner=${env.ownerHidPath()}",
                )
                return OnlineMonitoringStartResult.ConflictingOwner
            }
            env.launchPolling()
            env.refreshLastMeasure()
            env.recomputePhase()
            return OnlineMonitoringStartResult.Success
        }

        // Resume does not call ensureStatusOn, since the resume check already required the device
        // status to be ON.
        if (resume) {
            env.enableMonitoring(pathNow)
            env.launchPolling()
            env.refreshLastMeasure()
            env.recomputePhase()
            return OnlineMonitoringStartResult.Success
        }

        // A fresh session must get the device ON before monitoring is enabled for pathNow.
        if (!env.ensureStatusOn()) {
            return OnlineMonitoringStartResult.CouldNotEnableOn
        }
        env.enableMonitoring(pathNow)
        env.launchPolling()
        env.refreshLastMeasure()
        env.recomputePhase()
        return OnlineMonitoringStartResult.Success
    }
}
