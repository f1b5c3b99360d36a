/*
 * Holds the online-monitoring state as private MutableStateFlows, each exposed read-only for
 * observers, while the internal properties let module code read and write the same values
 * directly, so a write through either path reaches every collector. History is a bounded list of
 * points that skips repeated measurement numbers. clearHistory resets the history together with
 * the pause flags.
 */
package com.garvimex.hid.deviceops

import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class OnlineDeviceOps {
    /**
     * Backs both onlineUiPaused and the internal uiPaused property.
     */
    private val _uiPaused = MutableStateFlow(false)
    val onlineUiPaused: StateFlow<Boolean> = _uiPaused

    /**
     * Устройство остаётся в ONLINE, а опрос на пользовательском интерфейсе остановлен.
     */
    var uiPausedWithDeviceOn: Boolean = false

    var lastStopRequestedOff: Boolean = false
    var lastStopSavedToDevice: Boolean = false

    private val _monitoringPhase = MutableStateFlow(OnlineMonitoringPhase.Idle)
    val onlineMonitoringPhase: StateFlow<OnlineMonitoringPhase> = _monitoringPhase

    private val _monitoringEnabled = MutableStateFlow(false)
    val onlineMonitoringEnabled: StateFlow<Boolean> = _monitoringEnabled

    /** HID-путь устройства, которое держит ONLINE. */
    private val _ownerHidPath = MutableStateFlow<String?>(null)
    val onlineMonitoringOwnerHidPath: StateFlow<String?> = _ownerHidPath

    private val _pollIntervalSec = MutableStateFlow(1)
    val onlinePollIntervalSec: StateFlow<Int> = _pollIntervalSec

    private val _history = MutableStateFlow<List<OnlineHistoryPoint>>(emptyList())
    val onlineHistory: StateFlow<List<OnlineHistoryPoint>> = _history

    /** Краткие хелперы внутри модуля. */
    internal var monitoringEnabled: Boolean
        get() = _monitoringEnabled.value
        set(value) { _monitoringEnabled.value = value }
    internal var ownerHidPath: String?
        get() = _ownerHidPath.value
        set(value) { _ownerHidPath.value = value }
    internal val pollIntervalSec: Int get() = _pollIntervalSec.value
    internal var history: List<OnlineHistoryPoint>
        get() = _history.value
        set(value) { _history.value = value }
    internal var monitoringPhase: OnlineMonitoringPhase
        get() = _monitoringPhase.value
        set(value) { _monitoringPhase.value = value }
    internal var uiPaused: Boolean
        get() = _uiPaused.value
        set(value) { _uiPaused.value = value }

    fun setPollInterval(seconds: Int) {
        // The value is clamped to 1..60 seconds, so 0 becomes 1 and 120 becomes 60.
        _pollIntervalSec.value = seconds.coerceIn(1, 60)
    }

    fun clearHistory() {
        _history.value = emptyList()
        // The pause flags are reset together with the history, so a fresh history starts unpaused.
        uiPausedWithDeviceOn = false
        lastStopSavedToDevice = false
        _uiPaused.value = false
    }

    /**
     * Дописывает строку с последним номером измерения и значениями каналов (без дублей по [lastNum] подряд).
     */
    fun appendHistoryPoint(values: DoubleArray, lastNum: Long, maxPoints: Int) {
        // Non-positive measurement numbers are ignored and never stored.
        if (lastNum <= 0L) {
            return
        }
        val prev = _history.value
        // A poll that returns the same measurement number as the last stored point adds nothing,
        // so polling faster than the device measures does not duplicate rows.
        if (prev.isNotEmpty() && prev.last().lastNum == lastNum) {
            return
        }
        // Once the list holds maxPoints or more, the oldest point is dropped before appending,
        // which keeps the size from growing.
        val clipped = if (prev.size >= maxPoints) prev.drop(1) else prev
        // The array is copied so later changes to the caller's buffer do not alter stored points.
        _history.value = clipped + OnlineHistoryPoint(
            index = clipped.size,
            values = values.copyOf(),
            lastNum = lastNum,
        )
    }
}
