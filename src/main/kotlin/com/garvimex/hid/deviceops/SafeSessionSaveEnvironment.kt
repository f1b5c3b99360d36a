/*
 * Holds the callbacks a session save uses for progress, device power-off, catalog reload and the
 * device name.
 */
package com.garvimex.hid.deviceops

import com.garvimex.hid.LoadingProgress

class SafeSessionSaveEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val clearPendingLegacyDecision: () -> Unit,
    val ensureDeviceOff: suspend () -> Boolean,
    val reloadCatalog: suspend () -> Unit,
    val deviceName: () -> String,
)
