/*
 * Switches the active USB path. Monitoring on the old device is stopped and its history cleared
 * before the new path is set.
 */
package com.garvimex.hid.deviceops

internal object UsbSwitchRunner {
    suspend fun switchActive(
        env: UsbSwitchEnvironment,
        path: String,
    ): Boolean {
        val current = env.activePathFromService()
        // With nothing active there is no monitoring to stop or history to clear.
        if (current == null) {
            return env.setActivePath(path)
        }
        // Selecting the already active path returns false and changes nothing.
        if (current == path) return false
        if (env.isOnlineMonitoringOnCurrent(current)) {
            env.stopOnlineOnCurrentDevice()
        }
        env.clearOnlineHistory()
        return env.setActivePath(path)
    }
}
