package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress

/**
 * Зависимости нормализации для [LegacyNormalizeFlow].
 */
class LegacyNormalizeEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val currentDevice: () -> Device?,
    val readStatus: suspend () -> DeviceStatus,
    val setStatusOff: suspend () -> Unit,
    val updateDeviceStatus: (Device, DeviceStatus) -> Unit,
    val clearMft: () -> Unit,
    val eraseFlash: () -> Unit,
    val clearHostCaches: () -> Unit,
    val writeConfig: () -> Boolean,
    val getLastConfigWriteError: () -> String?,
    val setDeviceTime: () -> Unit,
    val resetDeviceHid: () -> Unit,
)
