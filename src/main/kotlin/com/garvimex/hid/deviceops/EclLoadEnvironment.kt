/*
 * Callback that receives an imported device, its optional data and the source file name.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

class EclLoadEnvironment(
    val applyImported: (Device, DeviceData?, String) -> Unit,
)
