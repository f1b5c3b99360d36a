package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress

/**
 * Callbacks for session reading, progress and data snapshots used by [SessionLoadRunner].
 */
class SessionLoadEnvironment(
    val sessionOps: SessionLoadOps,
    val sessionCacheOps: SessionDataCacheOps,
    val onProgress: (LoadingProgress) -> Unit,
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val readSessionMeasurements: (
        List<SessionInfo>,
        DeviceData.Builder,
        (Int, Int, Int, Int) -> Unit,
    ) -> Unit,
    val assignDataBuilder: (DeviceData.Builder) -> Unit,
    val buildAndClearDataBuilder: () -> DeviceData?,
    val readLastMeasure: (Device) -> LastMeasure?,
    val onAfterDataLoad: () -> Unit,
)
