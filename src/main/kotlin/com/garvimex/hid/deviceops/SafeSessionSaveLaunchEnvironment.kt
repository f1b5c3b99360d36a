/*
 * Bundles state queries and loading and progress callbacks with a SafeSessionSaveEnvironment, the
 * type SafeSessionSaveFlow.run takes.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress

class SafeSessionSaveLaunchEnvironment(
    val isBusy: () -> Boolean,
    val currentDevice: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val clearLoading: () -> Unit,
    val onProgress: (LoadingProgress) -> Unit,
    val saveEnv: SafeSessionSaveEnvironment
)
