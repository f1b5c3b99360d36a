/*
 * Builds file names for exported reports, the event-log CSV and chart PNGs, each ending in a
 * local-time stamp of the form yyyy-MM-dd_HHmmss. Every text part taken from the caller or from a
 * device passes through sanitizeForFileName, which strips the characters < > : " / \ | ? * and
 * bounds the length. Because the stamp only has one-second resolution, two exports of the same
 * kind within one second get the same name.
 */
package com.garvimex

import com.garvimex.device.Device
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Имена файлов экспорта отчётов, журнала событий и графиков; запрещённые в именах файлов символы заменяются.
 */
object ReportExportNaming {

    /** Суффикс времени без двоеточий. */
    private val dateTimeStampFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss")

    /**
     * Steps run in this order: trim, replace forbidden characters with '_', collapse runs of
     * whitespace to one space, cut to 100 characters, then drop trailing dots and spaces; a blank
     * result becomes "export". For example, "  a:b.. " becomes "a_b".
     */
    fun sanitizeForFileName(s: String): String {
        val t = s.trim()
        val cleaned = t.replace(Regex("""[<>:"/\\|?*]"""), "_")
        val collapsed = cleaned.replace(Regex("\\s+"), " ").take(100)
        return collapsed.trimEnd('.', ' ').ifBlank { "export" }
    }

    /**
     * Имя отчёта: `[документ или тип]-[прибор]-YYYY-MM-DD_HHmmss.ext`; часть с прибором добавляется, если она есть.
     */
    fun defaultReportFileName(
        kindTag: String,
        docName: String,
        device: Device?,
        extension: String,
    ): String {
        // ".PDF" and "pdf" both give "pdf", so the name always has exactly one dot before the
        // extension.
        val ext = extension.removePrefix(".").lowercase()
        return buildString {
            val base = sanitizeForFileName(docName)
            val dev = device
            val sn = dev?.serialNumber
            val typePart = dev?.typeTitle?.let(::sanitizeForFileName)
            // Null parts are dropped and a serial of zero or less is omitted, so typeTitle "X"
            // with serial 42 gives "X-SN42", and no device gives an empty string.
            val devPart = listOfNotNull(
                typePart,
                sn?.takeIf { it > 0 }?.let { "SN$it" },
            ).joinToString("-")

            val stamp = LocalDateTime.now().format(dateTimeStampFmt)

            val stem =
                when {
                    base.isNotBlank() -> base
                    else ->
                        sanitizeForFileName(kindTag)
                }
            append(stem)
            // An empty device part is skipped together with its dash, so no double dash appears.
            if (devPart.isNotBlank()) {
                append('-')
                append(devPart)
            }
            append('-')
            append(stamp)
            append('.')
            append(ext)
        }
    }

    /** Имя CSV-файла журнала событий. */
    fun defaultAuditCsvName(): String =
        "Журнал-событий-${LocalDateTime.now().format(dateTimeStampFmt)}.csv"

    /**
     * Produces "<label>-<stamp>.png", with the chart label sanitized first.
     */
    fun defaultChartPngName(chartLabel: String): String {
        val core = sanitizeForFileName(chartLabel)
        val prefix = if (core.isBlank()) "график" else core
        return "$prefix-${LocalDateTime.now().format(dateTimeStampFmt)}.png"
    }
}
