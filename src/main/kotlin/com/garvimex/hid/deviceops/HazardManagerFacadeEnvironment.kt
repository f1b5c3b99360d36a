/*
 * Bundles the three environments that the hazard manager facade passes to its write and clear
 * runners.
 */
package com.garvimex.hid.deviceops

class HazardManagerFacadeEnvironment(
    val hazardConfigWriteLaunchEnv: HazardConfigWriteLaunchEnvironment,
    val hazardConfigWriteEnv: HazardConfigWriteEnvironment,
    val hazardLatchClearLaunchEnv: HazardLatchClearLaunchEnvironment,
)
