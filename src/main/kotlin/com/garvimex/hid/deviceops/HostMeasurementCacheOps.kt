/*
 * Resets the host measurement cache by calling each clearing callback from the environment once,
 * in a fixed order.
 */
package com.garvimex.hid.deviceops

/**
 * Центральная очистка host-кэша измерений.
 */
object HostMeasurementCacheOps {
    fun clear(env: HostMeasurementCacheEnvironment) {
        env.clearData()
        env.clearDataFlow()
        env.clearDataBuilder()
        env.clearSessionCache()
        env.clearHostSessionDataDeviceSerial()
        env.clearLastMeasure()
    }
}
