/*
 * Wraps applyStatusChange in a suspend function that takes the target status first and passes
 * every argument through unchanged.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceStatus

internal suspend fun runStatusChangeJob(
    target: DeviceStatus,
    manager: DeviceGateway,
    msgErr: String,
    applyInProgress: MutableState<Boolean>,
    applyError: MutableState<String?>,
) {
    // Target moves from first to last position to match applyStatusChange's parameter order;
    // nothing else is added.
    applyStatusChange(manager, msgErr, applyInProgress, applyError, target)
}
