/*
 * Builds the hazard latch banner data from the device config and adds an optional analyzer summary
 * of the last session.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.HazardLatchAnalyzer

object HazardLatchOps {
    /**
     * Снимок для баннера «фиксация опасности» — только для устройств со старым EXID
     * и сработавшей фиксацией LO/HI, иначе null.
     */
    fun computeAlert(device: Device?, data: DeviceData?, lang: AppLanguage): Alert? {
        val d = device ?: return null
        if (!d.supportsLegacyHazardExid()) return null
        // Either side firing is enough to show the banner; when both are false, nothing is shown.
        if (!d.config.hazardTriggeredLo && !d.config.hazardTriggeredHi) return null
        val analysis = HazardLatchAnalyzer.analyzeLastSession(d.config, d.type, data, d)
        // A null analysis does not suppress the alert; it only leaves the summary text empty.
        val summaryText = analysis?.let { HazardLatchAnalyzer.formatDialogBrief(it, lang) }
        return Alert(
            triggeredLo = d.config.hazardTriggeredLo,
            triggeredHi = d.config.hazardTriggeredHi,
            summaryText = summaryText,
        )
    }

    /**
     * Copies both latch sides from the config, so the banner can tell whether LO, HI or both
     * fired.
     */
    data class Alert(
        val triggeredLo: Boolean,
        val triggeredHi: Boolean,
        val summaryText: String?
    )
}
