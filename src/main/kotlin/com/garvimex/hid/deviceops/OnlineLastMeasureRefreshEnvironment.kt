/*
 * Groups the callbacks for refreshing the last measure: device lookup, raw byte fetch and result
 * consumer.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure

class OnlineLastMeasureRefreshEnvironment(
    val currentDevice: () -> Device?,
    val performGetMeasureLast: () -> ByteArray,
    val onLastMeasure: (LastMeasure) -> Unit,
)
