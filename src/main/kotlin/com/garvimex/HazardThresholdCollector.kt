package com.garvimex

import com.garvimex.device.DeviceGateway
import com.garvimex.reports.HazardThreshold

import kotlinx.coroutines.flow.FlowCollector

/** Передаёт пороги нарушений графика в модуль опасных зон устройства. */
private class HazardThresholdCollector<T>(private val manager: DeviceGateway) : FlowCollector<List<HazardThreshold>> {
    /**
     * Every emitted list, an empty one included, goes to the hazard module unchanged.
     */
    override suspend fun emit(thr: List<HazardThreshold>) {
        manager.hazard.setChartViolationThresholds(thr)
    }
}
