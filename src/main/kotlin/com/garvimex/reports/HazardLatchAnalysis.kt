package com.garvimex.reports

/**
 * Latch flags set beside the violation totals taken from the archive.
 */
data class HazardLatchAnalysis(
    val latchLo: Boolean,
    val latchHi: Boolean,
    val lastSessionIndex: Int,
    val lastSessionCatalogNumber: Int,
    val totalViolationPoints: Int,
    val totalViolationSec: Long,
    val archiveShowsViolations: Boolean,
    /** Фиксация тревоги есть, а в архиве нарушений нет. */
    val latchWithoutArchiveViolations: Boolean
)
