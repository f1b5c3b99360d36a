/*
 * Starts online monitoring at the current poll interval and turns each failure result into a
 * localized message stored in onlineError.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import com.garvimex.hid.OnlineMonitoringStartResult

internal suspend fun startOnlineScreenMonitoring(
    manager: DeviceGateway,
    appLang: AppLanguage,
    pollInterval: State<Int>,
    onlineError: MutableState<String?>,
) {
    // pollInterval is read once here, so later changes do not alter the interval passed for this
    // start.
    when (manager.online.startOnlineMonitoring(pollInterval.value)) {
        // Success leaves onlineError as it was, so an earlier message is not cleared.
        OnlineMonitoringStartResult.Success -> Unit
        OnlineMonitoringStartResult.CouldNotEnableOn ->
            onlineError.value = I18n.string(appLang, TrKey.ONLINE_ERR_ENABLE_MONITOR)
        OnlineMonitoringStartResult.ConflictingOwner ->
            onlineError.value = I18n.string(appLang, TrKey.ONLINE_ERR_OTHER_DEVICE_BUSY)
    }
}
