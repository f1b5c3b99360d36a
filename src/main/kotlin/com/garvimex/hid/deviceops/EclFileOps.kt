/*
 * Holds the device and the file name of an ECL file opened without a live connection. Each is a
 * MutableStateFlow exposed read-only, with internal properties for direct reads and writes.
 * clearOffline resets both to null together.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EclFileOps {
    private val _offlineDevice = MutableStateFlow<Device?>(null)
    val offlineDevice: StateFlow<Device?> = _offlineDevice

    private val _offlineEclFileName = MutableStateFlow<String?>(null)
    val offlineEclFileName: StateFlow<String?> = _offlineEclFileName

    internal var offlineDeviceValue: Device?
        get() = _offlineDevice.value
        set(value) { _offlineDevice.value = value }

    internal var offlineEclFileNameValue: String?
        get() = _offlineEclFileName.value
        set(value) { _offlineEclFileName.value = value }

    fun clearOffline() {
        _offlineDevice.value = null
        _offlineEclFileName.value = null
    }
}
