/*
 * Holds the four callbacks ActiveHidSwitchOps invokes after the active HID switches.
 */
package com.garvimex.hid.deviceops

class ActiveHidSwitchEnvironment(
    val activePathFromService: () -> String?,
    val setActivePath: (String?) -> Unit,
    val onConnect: () -> Unit,
    val refreshFullInfo: () -> Unit,
)
