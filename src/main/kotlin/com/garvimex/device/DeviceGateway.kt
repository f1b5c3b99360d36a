/*
 * Declares one entry point for a single device: observable state as StateFlows next to protocol
 * facades for instrument, legacy, session, online, hazard and ECL operations.
 */
package com.garvimex.device

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.LoadingProgress
import com.garvimex.hid.deviceops.DeviceInstrumentFacade
import com.garvimex.hid.deviceops.EclManagerFacade
import com.garvimex.hid.deviceops.HazardManagerFacade
import com.garvimex.hid.deviceops.LegacyManagerFacade
import com.garvimex.hid.deviceops.OnlineManagerFacade
import com.garvimex.hid.deviceops.SessionStateFacade
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/**
 * Единый вход в работу с конкретным [Device]: **данные** ([StateFlow]) и **фасады протоколов**.
 */
interface DeviceGateway {
    val devicePresentationRevision: StateFlow<Long>

    /**
     * device and data are plain nullable reads, while dataFlow gives collectors a nullable
     * DeviceData stream.
     */
    val device: Device?
    val data: DeviceData?
    val dataFlow: StateFlow<DeviceData?>
    val isLoadingState: StateFlow<Boolean>
    val loadingProgress: StateFlow<LoadingProgress>
    /**
     * lastMeasure and deviceTime are nullable flows, so collectors must handle a null value.
     */
    val lastMeasure: StateFlow<LastMeasure?>
    val deviceTime: StateFlow<Instant?>
    val onlineMonitoringActiveForActiveDevice: StateFlow<Boolean>

    val instrument: DeviceInstrumentFacade
    val legacy: LegacyManagerFacade
    val sessions: SessionStateFacade
    val online: OnlineManagerFacade
    val hazard: HazardManagerFacade
    val ecl: EclManagerFacade
}
