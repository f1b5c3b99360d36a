/*
 * Keeps the USB HID path list, the per-path serial labels and the active path in mutable flows,
 * and exposes each one as a read-only StateFlow. Module code writes through the internal setters,
 * while displayLabel and the monitoring flow read the current values.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Holds USB HID path state; writes go through the internal setters, readers get read-only
 * StateFlows.
 */
class UsbHostStateOps {
    private val _usbHidPaths = MutableStateFlow<List<String>>(emptyList())
    val usbHidPaths: StateFlow<List<String>> = _usbHidPaths

    /**
     * Keys are HID paths, and values are the labels that displayLabel uses for those paths.
     */
    private val _usbPathSerialHints = MutableStateFlow<Map<String, String>>(emptyMap())
    val usbPathSerialHints: StateFlow<Map<String, String>> = _usbPathSerialHints

    private val _activeUsbHidPath = MutableStateFlow<String?>(null)
    val activeUsbHidPath: StateFlow<String?> = _activeUsbHidPath

    internal fun setPaths(paths: List<String>) { _usbHidPaths.value = paths }
    internal fun setActivePath(path: String?) { _activeUsbHidPath.value = path }
    internal fun setHints(hints: Map<String, String>) { _usbPathSerialHints.value = hints }
    internal fun updateHint(path: String, label: String) {
        // Adds or replaces the label for path; other entries stay.
        _usbPathSerialHints.value = _usbPathSerialHints.value + (path to label)
    }

    /**
     * Returns the map as it is at call time, so later hint updates do not change it.
     */
    internal fun pathSerialHints(): Map<String, String> = _usbPathSerialHints.value

    fun displayLabel(path: String): String =
        UsbPathStateOps.displayLabel(path, _usbPathSerialHints.value)

    fun onlineMonitoringActiveForActiveDevice(
        scope: CoroutineScope,
        monitoringEnabled: StateFlow<Boolean>,
        ownerHidPath: StateFlow<String?>,
    ): StateFlow<Boolean> =
        combine(monitoringEnabled, ownerHidPath, _activeUsbHidPath) { enabled, owner, active ->
            enabled && owner != null && owner == active
        }.stateIn(scope, SharingStarted.Eagerly, false)
}
