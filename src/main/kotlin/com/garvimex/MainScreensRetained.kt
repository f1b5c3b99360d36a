/*
 * Groups the chart and data navigation holders; only the data one receives the device manager.
 */
package com.garvimex

import androidx.compose.runtime.Stable

import com.garvimex.hid.DeviceManager

@Stable
internal class MainScreensRetained(manager: DeviceManager) {
    val chart: ChartNavigationRetained = ChartNavigationRetained()
    val data: DataNavigationRetained = DataNavigationRetained(manager)
}
