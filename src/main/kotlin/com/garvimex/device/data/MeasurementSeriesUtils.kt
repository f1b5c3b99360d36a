package com.garvimex.device.data

import kotlin.math.abs

/**
 * Длина серии до последнего отсчёта, конечного хотя бы в одном канале;
 * хвост из [Double.NaN] и бесконечностей не учитывается.
 */
fun effectiveSeriesLength(rows: List<DoubleArray>?): Int {
    // A null list or an empty list gives 0.
    if (rows.isNullOrEmpty()) return 0
    val maxLen = rows.maxOf { it.size }
    for (i in maxLen - 1 downTo 0) {
        // abs(x) <= MAX_VALUE is false for NaN and infinities. Shorter rows are skipped past their
        // end.
        if (rows.any { ch -> i < ch.size && abs(ch[i]) <= Double.MAX_VALUE }) {
            return i + 1
        }
    }
    return 0
}

/** Синоним [effectiveSeriesLength]. */
fun loadedMeasureCount(rows: List<DoubleArray>?): Int = effectiveSeriesLength(rows)
