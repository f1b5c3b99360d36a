/*
 * Reports a time sync as sent: after a pause it requests the device time, then writes a localized
 * confirmation into the shared status state.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

internal suspend fun syncTimeSent(
    manager: DeviceGateway,
    appLang: AppLanguage,
    saveStatus: MutableState<String?>,
) {
    // Give the device a moment before requesting its time
    delay(900)
    manager.instrument.getDeviceTime(true)
    // This runs only after getDeviceTime returns, so an exception there leaves the status
    // unchanged.
    saveStatus.value = I18n.string(appLang, TrKey.CONFIG_SYNC_TIME_SENT)
}
