/*
 * Holds an export verdict and, on failure, its message key.
 */
package com.garvimex.reports

import com.garvimex.TrKey

data class ReportSessionsExportCheck(
    val ok: Boolean,
    val messageKey: TrKey? = null,
)
