/*
 * Bundles the callbacks readAndUpdate uses to gate, perform, report and recover a device time
 * read.
 */
package com.garvimex.hid.deviceops

import java.time.Instant

class DeviceTimeReadEnvironment(
    val isBlocked: () -> Boolean,
    val performTimeGet: () -> ByteArray,
    val onTimeRead: (Instant) -> Unit,
    val resetFailureStreak: () -> Unit,
    val markFailureAndNeedSelfHeal: (Boolean) -> Boolean,
    val resetHidTransport: suspend () -> Unit,
)
