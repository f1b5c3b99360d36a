package com.garvimex.device.ui

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DeviceConfigViewModel(
    private val gateway: DeviceGateway,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main keeps state writes on
     * the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Seeded with the current device so collectors get a value before any flow emits.
     */
    private val _device = MutableStateFlow(gateway.device)
    val device: StateFlow<Device?> = _device.asStateFlow()

    val isLoading: StateFlow<Boolean> = gateway.isLoadingState

    init {
        // Refresh the device whenever its data or loading state changes
        scope.launch {
            // Emits only after both flows have emitted once; the values are ignored and the device
            // is re-read.
            combine(gateway.dataFlow, gateway.isLoadingState) { _, _ ->
                gateway.device
            }.collect { _device.value = it }
        }
    }

    /** Called when the screen leaves, so the flows are no longer collected. */
    fun dispose() = scope.cancel()
}
