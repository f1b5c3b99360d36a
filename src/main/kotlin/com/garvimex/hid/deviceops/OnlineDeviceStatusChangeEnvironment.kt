/*
 * Bundles the suspend callbacks that OnlineDeviceStatusChangeOps.apply calls to reach a status.
 */
package com.garvimex.hid.deviceops

class OnlineDeviceStatusChangeEnvironment(
    val ensureOn: suspend () -> Boolean,
    val ensureOff: suspend () -> Boolean,
    val ensureWait: suspend () -> Boolean,
    val syncOnlineAfterRecordingStopped: suspend () -> Unit,
)
