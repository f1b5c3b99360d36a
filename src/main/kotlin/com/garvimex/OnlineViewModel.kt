/*
 * Exposes the gateway's online-monitoring state to a screen and keeps its own copy of the current
 * device in step with the gateway. Most public flows are the gateway's flows passed straight
 * through. Only the device is re-read, each time any of four gateway flows emits. If the device
 * has gone while monitoring is enabled, monitoring is stopped before the null is published.
 * Collection runs on the Main dispatcher until dispose cancels the scope.
 */
package com.garvimex

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class OnlineViewModel(
    internal val gateway: DeviceGateway,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope; Main means the
     * collector below updates state on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _device = MutableStateFlow<Device?>(gateway.device)
    val device: StateFlow<Device?> = _device.asStateFlow()

    val isRunning: StateFlow<Boolean> = gateway.onlineMonitoringActiveForActiveDevice
    val monitoringPhase: StateFlow<OnlineMonitoringPhase> = gateway.online.onlineMonitoringPhase
    val pollInterval: StateFlow<Int> = gateway.online.onlinePollIntervalSec
    val historyPoints: StateFlow<List<OnlineHistoryPoint>> = gateway.online.onlineHistory
    val lastMeasure: StateFlow<LastMeasure?> = gateway.lastMeasure

    init {
        scope.launch {
            // The four emitted values are ignored and only act as triggers to read gateway.device
            // again; combine emits nothing until every one of the four flows has produced a first
            // value.
            combine(
                gateway.dataFlow,
                gateway.lastMeasure,
                gateway.online.onlineMonitoringPhase,
                gateway.onlineMonitoringActiveForActiveDevice,
            ) { _, _, _, _ ->
                gateway.device
            }.collect { dev ->
                // Прибор пропал при включённом онлайн-мониторинге — мониторинг останавливается.
                if (dev == null && gateway.online.onlineMonitoringEnabled.value) {
                    // The stop call comes before the device flow is updated, so observers see null
                    // only after the stop has been requested.
                    gateway.online.stopOnlineMonitoring(false)
                }
                // Reassigning an equal device is harmless, because StateFlow does not re-emit
                // equal values.
                _device.value = dev
            }
        }
    }

    /** Called when the screen leaves, so the flows are no longer collected. */
    fun dispose() = scope.cancel()
}
