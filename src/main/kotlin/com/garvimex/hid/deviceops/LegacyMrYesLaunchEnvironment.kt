package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress

/**
 * UI hooks and post-connection refresh callbacks (progress, MR flow, full info).
 */
class LegacyMrYesLaunchEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val isNormalizeInProgress: () -> Boolean,
    val setNormalizeInProgress: (Boolean) -> Unit,
    val currentDevice: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val runMrYesFlow: suspend () -> String?,
    val refreshFullInfo: suspend () -> Unit,
)
