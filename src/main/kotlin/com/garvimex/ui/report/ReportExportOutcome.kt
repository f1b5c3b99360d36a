/*
 * Holds an export's status text and the saved file, or null.
 */
package com.garvimex.ui.report

import java.io.File

internal data class ReportExportOutcome(val status: String, val file: File?)
