package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Callbacks needed to execute [SessionLoadRunner.loadSessionsData] and apply its [SessionLoadOutcome].
 */
class SessionLoadApplyEnvironment(
    val currentDevice: () -> Device?,
    val priorData: () -> DeviceData?,
    val existingCatalog: () -> List<SessionInfo>,
    val hostSessionDataDeviceSerial: () -> Int?,
    val sessionLoadEnv: () -> SessionLoadEnvironment,
    val applyOutcome: (SessionLoadOutcome) -> Unit,
    val setLoading: (Boolean) -> Unit,
)
