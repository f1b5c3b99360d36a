/*
 * Bundles the device and platform lookups with the three environments that ConfigPublicFacade
 * hands to config write, adjust refresh and adjust write.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.device.Device

class ConfigPublicFacadeEnvironment(
    val currentDevice: () -> Device?,
    val platform: () -> Platform,
    val configWriteEnv: ConfigWriteEnvironment,
    val adjustRefreshEnv: AdjustRefreshEnvironment,
    val adjustWriteEnv: AdjustWriteEnvironment,
)
