/*
 * Bundles live device and data getters with the per-operation environments that EclManagerFacade
 * passes to the load, save and deferred-save helpers.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

class EclManagerFacadeEnvironment(
    val currentDevice: () -> Device?,
    val currentData: () -> DeviceData?,
    val eclLoadEnv: EclLoadEnvironment,
    val eclSaveEnv: EclSaveEnvironment,
    val eclSaveWhenReadyLaunchEnv: EclSaveWhenReadyLaunchEnvironment,
)
