/*
 * Exposes the device config's name byte-length measure as a function value.
 */
package com.garvimex.device.ui

import com.garvimex.device.DeviceConfig

internal val deviceNameByteLength: (String) -> Int =
    DeviceConfig::deviceNameEncodedByteLength
