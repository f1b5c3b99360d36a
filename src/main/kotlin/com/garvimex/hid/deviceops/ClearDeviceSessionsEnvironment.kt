/*
 * Groups hooks for clearing device sessions; the status read, switch-off and full-info refresh are
 * suspend functions, while the progress, loading, MFT, flash and cache hooks are plain calls.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress

class ClearDeviceSessionsEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val setLoading: (Boolean) -> Unit,
    val clearLoadingState: () -> Unit,
    val currentDevice: () -> Device?,
    val readStatus: suspend () -> DeviceStatus?,
    val setStatusOff: suspend () -> Unit,
    val clearMft: () -> Unit,
    val eraseFlash: () -> Unit,
    val clearHostCaches: () -> Unit,
    val refreshFullInfo: suspend () -> Unit,
)
