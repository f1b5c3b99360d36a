/*
 * Bundles lazy suppliers of the current device and the clear environment for the launcher.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

class HazardLatchClearLaunchEnvironment(
    val currentDevice: () -> Device?,
    val clearEnv: () -> HazardLatchClearEnvironment,
)
