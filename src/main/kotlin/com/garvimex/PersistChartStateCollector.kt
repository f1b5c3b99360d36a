package com.garvimex

import com.garvimex.common.ChartDisplayPrefs

import kotlinx.coroutines.flow.FlowCollector

/** Сохраняет настройки графика при каждом новом значении потока. */
internal class PersistChartStateCollector<T>(private val st: ChartState) : FlowCollector<List<*>> {
    /**
     * The emitted list is ignored; any emission just persists st again.
     */
    override suspend fun emit(value: List<*>) {
        ChartDisplayPrefs.persist(st)
    }
}
