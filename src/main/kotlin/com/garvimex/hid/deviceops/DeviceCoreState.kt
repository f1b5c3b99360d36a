/*
 * Holds shared device state: the connected device in a StateFlow with a mutable property over it,
 * a revision counter for forcing UI refresh, and flows for loading, data, last measure and device
 * time. Some values exist both as plain vars and as flows, such as data/dataFlow and
 * isLoading/isLoadingState. Nothing in this class keeps those pairs in sync, so a writer has to
 * update both.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.LoadingProgress
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Общие StateFlow, связанные с устройством. */
class DeviceCoreState {
    private val _connectedDevice = MutableStateFlow<Device?>(null)

    /** Счётчик ревизии отображения устройства; увеличивается для принудительного обновления UI. */
    private val _devicePresentationRevision = MutableStateFlow(0L)
    val connectedDevice: StateFlow<Device?> = _connectedDevice
    val devicePresentationRevision: StateFlow<Long> = _devicePresentationRevision

    /**
     * Each call raises the revision by one, so collectors see a new value even when the device
     * object is unchanged.
     */
    fun bumpDevicePresentationRevision() {
        _devicePresentationRevision.value = _devicePresentationRevision.value + 1L
    }

    /**
     * Reads and writes go through the same flow that connectedDevice exposes, so setting the
     * device notifies its observers.
     */
    var device: Device?
        get() = _connectedDevice.value
        set(value) { _connectedDevice.value = value }
    var data: DeviceData? = null
    val dataFlow = MutableStateFlow<DeviceData?>(null)
    var dataBuilder: DeviceData.Builder? = null
    var isLoading: Boolean = false
    val isLoadingState = MutableStateFlow(false)
    val loadingProgress = MutableStateFlow(LoadingProgress())
    val lastMeasure = MutableStateFlow<LastMeasure?>(null)
    val deviceTime = MutableStateFlow<Instant?>(null)
    var hostSessionDataDeviceSerial: Int? = null
}
