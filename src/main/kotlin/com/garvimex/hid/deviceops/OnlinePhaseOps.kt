/*
 * Reads state through the callbacks of OnlinePhaseEnvironment, passes it to OnlineMonitoringLogic
 * and writes the computed phase back through setMonitoringPhase. Monitoring counts as active only
 * when it is enabled and its owner HID path equals the active one. This is checked anew on every
 * call, and the object keeps no state of its own.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringPhase

/**
 * Пересчёт фазы онлайн-выборки и очистка истории.
 */
internal object OnlinePhaseOps {

    fun isMonitoringActiveForActiveDevice(env: OnlinePhaseEnvironment): Boolean =
        OnlineMonitoringLogic.isMonitoringActiveForDevice(
            env.monitoringEnabled(),
            env.ownerHidPath(),
            env.activeHidPath(),
        )

    /**
     * Priority example: with monitoring active the phase is Active even with empty history;
     * otherwise a UI pause while status is ON gives PausedOpenSession before history is
     * considered.
     */
    fun recomputePhase(env: OnlinePhaseEnvironment) {
        val active = isMonitoringActiveForActiveDevice(env)
        env.setMonitoringPhase(
            OnlineMonitoringLogic.computePhase(
                monitoringActive = active,
                uiPausedWithDeviceOn = env.uiPausedWithDeviceOn(),
                deviceStatus = env.deviceStatus(),
                historyNotEmpty = env.historyNotEmpty(),
                lastStopSavedToDevice = env.lastStopSavedToDevice(),
            ),
        )
    }

    fun clearHistoryAndRecompute(env: OnlinePhaseEnvironment) {
        // Clearing runs before the recompute so the phase is derived from the history as it stands
        // after clearing.
        env.clearOnlineHistory()
        recomputePhase(env)
    }

    fun hasUnfinishedDeviceRecording(env: OnlinePhaseEnvironment): Boolean =
        OnlineMonitoringLogic.hasUnfinishedDeviceRecording(
            deviceConnected = env.deviceConnected(),
            monitoringActive = isMonitoringActiveForActiveDevice(env),
            deviceStatus = env.deviceStatus(),
        )

    /**
     * Takes the stored phase from monitoringPhase rather than a fresh computePhase result, while
     * monitoring activity is re-evaluated here.
     */
    fun shouldHighlightOnlineNavItem(env: OnlinePhaseEnvironment): Boolean =
        OnlineMonitoringLogic.shouldHighlightOnlineNavItem(
            phase = env.monitoringPhase(),
            deviceStatus = env.deviceStatus(),
            monitoringActive = isMonitoringActiveForActiveDevice(env),
            historyNotEmpty = env.historyNotEmpty(),
        )
}
