/*
 * Callbacks UsbSwitchRunner uses to read the current path, stop online monitoring, clear its
 * history and set a new path.
 */
package com.garvimex.hid.deviceops

class UsbSwitchEnvironment(
    val activePathFromService: () -> String?,
    val isOnlineMonitoringOnCurrent: (String) -> Boolean,
    val stopOnlineOnCurrentDevice: suspend () -> Unit,
    val clearOnlineHistory: () -> Unit,
    val setActivePath: suspend (String) -> Boolean,
)
