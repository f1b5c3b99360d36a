package com.garvimex

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel for the report screen.
 * Exposes device and session state from the gateway and polls device time.
 */
class ReportViewModel(
    private val gateway: DeviceGateway
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; work launched here
     * runs on the main dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // === State ===
    val dataFlow: StateFlow<DeviceData?> = gateway.dataFlow
    val isLoadingState: StateFlow<Boolean> = gateway.isLoadingState
    val loadingProgress: StateFlow<LoadingProgress> = gateway.loadingProgress
    val sessionInfos: StateFlow<List<SessionInfo>> = gateway.sessions.sessionInfos

    // Currently connected device, if any
    val device: Device? get() = gateway.device

    // Device time polling
    private var deviceTimeJob: Job? = null

    /**
     * Start device time polling (every 1 second when device connected).
     */
    fun startDeviceTimePolling() {
        // Cancel any earlier loop first so repeated starts never leave two pollers running.
        deviceTimeJob?.cancel()
        deviceTimeJob = scope.launch {
            while (isActive) {
                // While no device is connected the loop keeps ticking without querying, and
                // resumes once one appears.
                if (gateway.device != null) {
                    gateway.instrument.getDeviceTime()
                }
                // The one-second wait starts after the call returns, so each cycle lasts the call
                // time plus one second.
                delay(1000)
            }
        }
    }

    /**
     * Stop device time polling.
     */
    fun stopDeviceTimePolling() {
        deviceTimeJob?.cancel()
        deviceTimeJob = null
    }

    /**
     * Clean up on ViewModel destroy.
     */
    fun dispose() {
        stopDeviceTimePolling()
    }
}
