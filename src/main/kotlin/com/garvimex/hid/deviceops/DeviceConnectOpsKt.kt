@file:JvmName("DeviceConnectOpsKt")

package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Таймер 0.45 с после USB connect, затем чтение времени устройства.
 */
fun CoroutineScope.schedulePostConnectDeviceTimeRead(
    delayMs: Long = 450L,
    readDeviceTime: () -> Unit,
) {
    // Runs in the receiver scope; cancelling that scope within the delay skips the read.
    launch {
        delay(delayMs)
        readDeviceTime()
    }
}
