/*
 * Gathers, as read-only properties fixed at construction, a current-device supplier, two suspend
 * callbacks and the per-operation environment objects, such as the DeviceMeasureEnvironment that
 * DeviceMeasureOps takes as its parameter.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

class DeviceInstrumentFacadeEnvironment(
    val currentDevice: () -> Device?,
    val usbTransportEnv: UsbTransportEnvironment,
    val deviceResetEnv: DeviceResetEnvironment,
    val deviceTimeLaunchEnv: DeviceTimeLaunchEnvironment,
    val clearDeviceSessionsBlocking: suspend () -> Boolean,
    val clearDeviceSessionsEnv: ClearDeviceSessionsEnvironment,
    val deviceStatusReadEnv: DeviceStatusReadEnvironment,
    val deviceFullInfoEnv: DeviceFullInfoEnvironment,
    val getFullInfoSuspend: suspend () -> Unit,
    val sessionGetEnv: SessionGetEnvironment,
    val sessionLoadApplyEnv: SessionLoadApplyEnvironment,
    val deviceMeasureEnv: DeviceMeasureEnvironment,
    val deviceConnectEnv: DeviceConnectEnvironment,
    val deviceDisconnectEnv: DeviceDisconnectEnvironment,
    val usbPathStateEnv: UsbPathStateEnvironment,
    val activeHidSwitchEnv: ActiveHidSwitchEnvironment,
    val usbSwitchEnv: UsbSwitchEnvironment,
    val hostMeasurementCacheEnv: HostMeasurementCacheEnvironment,
    val legacyHidBlockingEnv: LegacyHidBlockingEnvironment,
)
