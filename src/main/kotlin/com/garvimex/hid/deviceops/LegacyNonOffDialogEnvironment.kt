package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Колбэки для [LegacyNonOffDialogOps].
 */
class LegacyNonOffDialogEnvironment(
    val currentDevice: () -> Device?,
    val pendingDecision: () -> LegacyDeviceOps.LegacyNonOffDecision?,
    val isBusy: () -> Boolean,
    val markUserChoseKeepSessions: () -> Unit,
    val markUserChoseNormalize: () -> Unit,
    val clearPendingDecision: () -> Unit,
    val loadCatalogOnly: () -> Unit,
    val startNormalizeLikeSave: () -> Unit,
)
