@file:JvmName("ChartStateKt")

package com.garvimex

import kotlin.math.abs

/**
 * LTTB (Largest-Triangle-Three-Buckets) алгоритм прореживания.
 * Возвращает индексы в диапазоне [fromIdx..toIdx], выбранные так, что
 * визуальная форма кривой сохранена на уменьшенном наборе точек.
 * Якоря (fromIdx, toIdx) всегда включены.
 */
fun lttbDownsample(values: DoubleArray, fromIdx: Int, toIdx: Int, targetCount: Int): IntArray {
    val rangeSize = toIdx - fromIdx + 1
    // Fewer than 3 points cannot hold both anchors plus a bucket pick, so every index in the range
    // is returned.
    if (targetCount >= rangeSize || targetCount < 3) return IntArray(rangeSize) { fromIdx + it }

    val result = IntArray(targetCount)
    result[0] = fromIdx
    result[targetCount - 1] = toIdx

    // The anchors are excluded from the buckets. For example, 102 points with a target of 12 gives
    // 100 interior points over 10 buckets of 10.
    val bucketSize = (rangeSize - 2).toDouble() / (targetCount - 2)
    var aIdx = fromIdx

    for (i in 1 until targetCount - 1) {
        val bStart = (fromIdx + 1 + (i - 1) * bucketSize).toInt()
        // Clamped below toIdx so the end anchor is never picked from a bucket.
        val bEnd   = minOf((fromIdx + 1 + i * bucketSize).toInt(), toIdx - 1)
        // Средняя точка следующего бакета
        val nStart = (fromIdx + 1 + i * bucketSize).toInt()
        // May reach toIdx, so the last bucket's lookahead average includes the end anchor.
        val nEnd   = minOf((fromIdx + 1 + (i + 1) * bucketSize).toInt(), toIdx)

        var avgX = 0.0
        var avgY = 0.0
        var avgCount = 0
        for (j in nStart..nEnd) {
            if (j in fromIdx..toIdx) {
                avgX += j
                avgY += values[j]
                avgCount++
            }
        }
        if (avgCount > 0) { avgX /= avgCount; avgY /= avgCount }

        // Выбираем точку с наибольшей площадью треугольника [aIdx, j, средняя следующего бакета]
        var maxArea = -1.0
        var maxIdx  = bStart
        for (j in bStart..bEnd) {
            if (j !in fromIdx..toIdx) continue
            val area = abs(
                ((aIdx - avgX) * (values[j] - values[aIdx]) -
                 (aIdx - j) * (avgY - values[aIdx]))
            ) * 0.5
            if (area > maxArea) { maxArea = area; maxIdx = j }
        }
        result[i] = maxIdx
        // The next triangle starts at the point just chosen.
        aIdx = maxIdx
    }
    return result
}

/**
 * True если между fromIdx и toIdx (открытый интервал) есть граница сессии.
 * Бинарный поиск O(log n).
 */
fun hasSessionBoundaryBetween(boundaries: IntArray, fromIdx: Int, toIdx: Int): Boolean {
    // Adjacent indices have no interior. The boundaries must be sorted ascending for the search.
    if (boundaries.isEmpty() || toIdx <= fromIdx + 1) return false
    var lo = 0; var hi = boundaries.size - 1
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        // lo ends at the first boundary above fromIdx. For example, boundaries [5, 9] with from 4
        // and to 6 give lo = 0, and 5 < 6 is true.
        if (boundaries[mid] <= fromIdx) lo = mid + 1 else hi = mid - 1
    }
    return lo < boundaries.size && boundaries[lo] < toIdx
}
