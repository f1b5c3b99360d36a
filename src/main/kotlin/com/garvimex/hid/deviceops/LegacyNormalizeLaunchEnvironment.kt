package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress

/**
 * Зависимости запуска нормализации (блокировка UI и фоновая цепочка).
 */
class LegacyNormalizeLaunchEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val isNormalizeInProgress: () -> Boolean,
    val setNormalizeInProgress: (Boolean) -> Unit,
    val currentDevice: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val runNormalizeAndReloadCatalog: suspend () -> Unit,
)
