/*
 * Holds observable hazard UI state in three state flows: chart violation thresholds, a pending
 * latch alert, and a one-shot flag asking the report screen to open its violations tab. Thresholds
 * are set directly or decoded from the device config. The alert is recomputed by HazardLatchOps
 * and cleared on dismiss.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.Device
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.HazardThreshold

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class HazardDeviceOps {
    private val _chartViolationThresholds = MutableStateFlow<List<HazardThreshold>>(emptyList())
    val chartViolationThresholds: StateFlow<List<HazardThreshold>> = _chartViolationThresholds

    private val _pendingLatchAlert = MutableStateFlow<HazardLatchOps.Alert?>(null)
    val pendingHazardLatchAlert: StateFlow<HazardLatchOps.Alert?> = _pendingLatchAlert

    private val _reportFocusViolationsTab = MutableStateFlow(false)
    val reportFocusViolationsTab: StateFlow<Boolean> = _reportFocusViolationsTab

    fun setChartViolationThresholds(thresholds: List<HazardThreshold>) {
        _chartViolationThresholds.value = thresholds
    }

    fun dismissHazardLatchAlert() {
        _pendingLatchAlert.value = null
    }

    fun requestReportViolationsTab() {
        _reportFocusViolationsTab.value = true
    }

    /**
     * Reading also clears the flag, so one request returns true to the first caller only.
     */
    fun consumeReportViolationsTabFocus(): Boolean {
        val f = _reportFocusViolationsTab.value
        if (f) _reportFocusViolationsTab.value = false
        return f
    }

    fun syncViolationThresholdsFromDeviceConfig(device: Device?) {
        if (device == null) return
        // A null or unsupported device leaves the current thresholds unchanged.
        if (!device.supportsLegacyHazardExid()) return
        setChartViolationThresholds(
            DeviceHazardCodec.toUiHazardThresholds(device.config, device.type)
        )
    }

    fun refreshHazardLatchAlert(
        device: Device?,
        data: DeviceData?,
        lang: AppLanguage = UiLanguagePrefs.language()
    ) {
        _pendingLatchAlert.value = HazardLatchOps.computeAlert(device, data, lang)
    }
}
