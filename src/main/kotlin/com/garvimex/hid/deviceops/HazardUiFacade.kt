/*
 * Passes every hazard UI call and state flow straight to the device ops. Its properties hold the
 * same StateFlow references, so collectors here see exactly the ops object's state. Unlike the
 * outer facade, it takes device and data as arguments, which leaves the caller to decide what is
 * current.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.HazardThreshold
import kotlinx.coroutines.flow.StateFlow

class HazardUiFacade(private val hazardOps: HazardDeviceOps) {
    val chartViolationThresholds: StateFlow<List<HazardThreshold>> = hazardOps.chartViolationThresholds
    val pendingHazardLatchAlert: StateFlow<HazardLatchOps.Alert?> = hazardOps.pendingHazardLatchAlert
    val reportFocusViolationsTab: StateFlow<Boolean> = hazardOps.reportFocusViolationsTab

    fun setChartViolationThresholds(thresholds: List<HazardThreshold>) = hazardOps.setChartViolationThresholds(thresholds)

    fun dismissHazardLatchAlert() = hazardOps.dismissHazardLatchAlert()

    fun requestReportViolationsTab() = hazardOps.requestReportViolationsTab()

    fun consumeReportViolationsTabFocus(): Boolean = hazardOps.consumeReportViolationsTabFocus()

    /**
     * A null device is forwarded as it is, and the ops object decides what to do with it.
     */
    fun syncViolationThresholdsFromDeviceConfig(device: Device?) {
        hazardOps.syncViolationThresholdsFromDeviceConfig(device)
    }

    fun refreshHazardLatchAlert(
        device: Device?,
        data: DeviceData?,
        lang: AppLanguage,
    ) {
        hazardOps.refreshHazardLatchAlert(device, data, lang)
    }
}
