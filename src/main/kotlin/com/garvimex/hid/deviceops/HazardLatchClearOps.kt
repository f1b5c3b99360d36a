/*
 * Clears a device's hazard latch by masking its flags, saving the config and then refreshing the
 * banner alert.
 */
package com.garvimex.hid.deviceops

object HazardLatchClearOps {
    suspend fun clearOnDevice(env: HazardLatchClearEnvironment): Boolean {
        val dev = env.currentDevice()
        if (dev == null || !dev.supportsLegacyHazardExid()) {
            return false
        }
        // Оставляем только биты 0-1 hazardFlags, старшие биты сбрасываются.
        dev.config.hazardFlags = dev.config.hazardFlags and 0b0011
        // If the write fails, the masked flags stay in memory and the alert is not refreshed; for
        // example, 0b1110 is already 0b0010 by this point.
        if (!env.writeConfig()) return false
        env.refreshHazardLatchAlert()
        return true
    }
}
