/*
 * Holds the six clearing callbacks that HostMeasurementCacheOps runs in turn to reset the
 * host-side caches.
 */
package com.garvimex.hid.deviceops

class HostMeasurementCacheEnvironment(
    val clearData: () -> Unit,
    val clearDataFlow: () -> Unit,
    val clearDataBuilder: () -> Unit,
    val clearSessionCache: () -> Unit,
    val clearHostSessionDataDeviceSerial: () -> Unit,
    val clearLastMeasure: () -> Unit,
)
