/*
 * Holds the callbacks OnlineStopRunner uses to clear, power off and reload.
 */
package com.garvimex.hid.deviceops

class OnlineStopEnvironment(
    val clearSessionCatalog: () -> Unit,
    val ensureDeviceOff: suspend () -> Boolean,
    val reloadCatalog: suspend (Boolean) -> Unit,
)
