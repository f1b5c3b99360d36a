package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringPhase
import kotlin.ranges.coerceAtLeast

/**
 * Чистая логика без Compose / Android: проверки и вычисление фазы.
 */
internal object OnlineMonitoringLogic {

    /** Мониторинг включён и принадлежит выбранному устройству. */
    fun isMonitoringActiveForDevice(
        monitoringEnabled: Boolean,
        ownerHidPath: String?,
        activeHidPath: String?,
    ): Boolean = monitoringEnabled && ownerHidPath != null && ownerHidPath == activeHidPath

    /**
     * Branch order sets precedence: active monitoring beats pause, pause beats the stopped states,
     * and the saved check must stay above the plain buffer check or StoppedSaved becomes
     * unreachable.
     */
    fun computePhase(
        monitoringActive: Boolean,
        uiPausedWithDeviceOn: Boolean,
        deviceStatus: DeviceStatus?,
        historyNotEmpty: Boolean,
        lastStopSavedToDevice: Boolean,
    ): OnlineMonitoringPhase = when {
        monitoringActive -> OnlineMonitoringPhase.Active
        // A pause counts only while the device reports ON; OFF, WAIT or a null status falls
        // through to the stopped or idle phases.
        uiPausedWithDeviceOn && deviceStatus == DeviceStatus.ON -> OnlineMonitoringPhase.PausedOpenSession
        historyNotEmpty && lastStopSavedToDevice -> OnlineMonitoringPhase.StoppedSaved
        historyNotEmpty -> OnlineMonitoringPhase.StoppedWithBuffer
        else -> OnlineMonitoringPhase.Idle
    }

    /**
     * Период опроса GET_MEASURE_LAST: при period >= 2 — половина периода (не меньше 1 с),
     * при period == 1 — 1 с, иначе запрошенный интервал.
     */
    fun resolvePollIntervalSec(devicePeriod: Int, requestedIntervalSec: Int): Int = when {
        // Integer halving: period 5 gives 2 s, period 2 gives 1 s. Zero or negative periods use
        // the requested interval.
        devicePeriod >= 2 -> (devicePeriod / 2).coerceAtLeast(1)
        devicePeriod == 1 -> 1
        else -> requestedIntervalSec
    }

    /** Устройство подключено и в состоянии ON, но активного мониторинга нет. */
    fun hasUnfinishedDeviceRecording(
        deviceConnected: Boolean,
        monitoringActive: Boolean,
        deviceStatus: DeviceStatus?,
    ): Boolean = deviceConnected && !monitoringActive && deviceStatus == DeviceStatus.ON

    /** Подсветка пункта онлайн-мониторинга: сессия на паузе или ON без мониторинга с непустой историей. */
    fun shouldHighlightOnlineNavItem(
        phase: OnlineMonitoringPhase,
        deviceStatus: DeviceStatus?,
        monitoringActive: Boolean,
        historyNotEmpty: Boolean,
    ): Boolean = phase == OnlineMonitoringPhase.PausedOpenSession ||
        (deviceStatus == DeviceStatus.ON && !monitoringActive && historyNotEmpty)

    /** Переход из ON в OFF/WAIT требует подтверждения по записи. */
    fun deviceStatusChangeNeedsRecordingConfirm(from: DeviceStatus, to: DeviceStatus): Boolean =
        from == DeviceStatus.ON && (to == DeviceStatus.OFF || to == DeviceStatus.WAIT)
}
