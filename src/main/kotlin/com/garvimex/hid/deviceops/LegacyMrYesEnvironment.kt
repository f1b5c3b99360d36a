/*
 * Gives the Mr Yes flow every device and host action it needs as callbacks. Suspend members are
 * the ones that wait on the device, such as reading status, switching off, setting the time and
 * waiting for a stable status after a reset. The other members run synchronously. The last
 * config-write error is stored and read back through a setter and getter pair.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress

class LegacyMrYesEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val isConfigWriteAllowed: () -> Boolean,
    val currentDevice: () -> Device?,
    val setLastConfigWriteError: (String?) -> Unit,
    val getLastConfigWriteError: () -> String?,
    val readStatus: suspend () -> DeviceStatus,
    val setStatusOff: suspend () -> Unit,
    val clearMft: () -> Unit,
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val setCatalog: (List<SessionInfo>) -> Unit,
    val clearHostCaches: () -> Unit,
    val writeConfig: () -> Boolean,
    val setDeviceTime: suspend () -> Unit,
    val extendHidQuiet: (Long) -> Unit,
    val suppressAutoNormalize: (Long) -> Unit,
    val resetDeviceHid: () -> Unit,
    val refreshFullInfo: suspend () -> Unit,
    val reloadCatalog: suspend () -> Unit,
    val performSetOff: suspend () -> Unit,
    val awaitStableAfterReset: suspend (String) -> DeviceStatus
)
