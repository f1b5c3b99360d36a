/*
 * Folds the prepared Y ranges into one Long key; entries are hashed in display-index order, so map
 * iteration order cannot change it.
 */
@file:JvmName("ChartChannelPlotPrepKt")

package com.garvimex

/** Ключ кэша для набора подготовленных каналов. */
internal fun chartPlotPrepCacheKey(prepByDisplayIndex: Map<Int, ChartChannelPlotPrep>): Long {
    var h = 0L
    for ((idx, p) in prepByDisplayIndex.entries.sortedBy { it.key }) {
        h = h * 31 + idx
        h = h * 31 + p.hasFiniteRange.hashCode()
        h = h * 31 + java.lang.Double.doubleToLongBits(p.yMin)
        h = h * 31 + java.lang.Double.doubleToLongBits(p.yMax)
    }
    return h
}
