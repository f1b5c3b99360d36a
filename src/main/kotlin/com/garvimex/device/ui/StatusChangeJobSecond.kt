/*
 * Has the same body as runStatusChangeJob: a suspend pass-through to applyStatusChange with all
 * arguments forwarded unchanged.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceStatus

internal suspend fun runStatusChangeJobSecond(
    target: DeviceStatus,
    manager: DeviceGateway,
    msgErr: String,
    applyInProgress: MutableState<Boolean>,
    applyError: MutableState<String?>,
) {
    // Target is passed last, matching applyStatusChange's parameter order.
    applyStatusChange(manager, msgErr, applyInProgress, applyError, target)
}
