/*
 * On an active-HID switch, stores the service's current path, then connects and refreshes full
 * info, in that order.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

object ActiveHidSwitchOps {
    fun onActiveHidSwitched(env: ActiveHidSwitchEnvironment) {
        AppLogger.info("HID", "activeHidSwitched")
        env.setActivePath(env.activePathFromService())
        env.onConnect()
        env.refreshFullInfo()
    }
}
