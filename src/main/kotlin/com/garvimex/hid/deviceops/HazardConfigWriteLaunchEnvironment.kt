/*
 * Holds the callbacks for a hazard config write: device lookup, loading and error reporting, and
 * both suspend write variants.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

class HazardConfigWriteLaunchEnvironment(
    val currentDevice: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val recordError: (String?) -> Unit,
    val writeLatchOnly: suspend () -> Boolean,
    val writeWithSessionClear: suspend () -> Boolean
)
