/*
 * Decides whether a report can be exported by checking, in order, for loaded data, any sessions, a
 * non-empty selection, and at least one included session with measurements. The first check that
 * fails supplies the message key.
 */
package com.garvimex.reports

import com.garvimex.TrKey
import com.garvimex.device.data.DeviceData

/**
 * Проверка готовности к экспорту отчёта.
 * @param selectedSessionIndexes `null` — все сессии; иначе только выбранные номера.
 */
fun checkSessionsForReportExport(
    data: DeviceData?,
    selectedSessionIndexes: Set<Int>?,
): ReportSessionsExportCheck {
    if (data == null) {
        return ReportSessionsExportCheck(ok = false, messageKey = TrKey.REPORT_ERR_NO_DATA)
    }
    val sessions = data.sessions
    if (sessions.isEmpty()) {
        return ReportSessionsExportCheck(ok = false, messageKey = TrKey.REPORT_ERR_NO_SESSIONS_IN_REPORT)
    }
    val included = if (selectedSessionIndexes == null) {
        sessions
    } else {
        // Indexes outside the session list are dropped silently, so a selection made only of such
        // indexes fails as no sessions selected.
        selectedSessionIndexes.mapNotNull { idx -> sessions.getOrNull(idx) }
    }
    if (included.isEmpty()) {
        return ReportSessionsExportCheck(ok = false, messageKey = TrKey.REPORT_ERR_NO_SESSIONS_SELECTED)
    }
    if (!included.any { data.hasMeasurements(it) }) {
        return ReportSessionsExportCheck(ok = false, messageKey = TrKey.REPORT_ERR_NO_MEASUREMENTS)
    }
    return ReportSessionsExportCheck(ok = true, messageKey = null)
}
