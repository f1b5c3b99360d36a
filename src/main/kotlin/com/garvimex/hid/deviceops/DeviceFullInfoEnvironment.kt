package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.UsbCommands

/**
 * Окружение для шагов полной инспекции устройства.
 */
class DeviceFullInfoEnvironment(
    val performReport: (List<Byte>) -> ByteArray,
    val makeReport: (UsbCommands) -> List<Byte>,
    val makeReportWithOffset: (UsbCommands, Int, Int) -> List<Byte>,
    val readAdjustPayload: () -> ByteArray,
    val setDevice: (Device) -> Unit,
    val activeHidPath: () -> String?,
    val updateUsbPathHint: (vid: String, pid: String) -> Unit,
    val isNormalizeInProgress: () -> Boolean,
    val isLegacyAutoNormalizeSuppressed: () -> Boolean,
    val userChoseKeepSessions: () -> Boolean,
    val pendingLegacyNonOffDecision: () -> LegacyDeviceOps.LegacyNonOffDecision?,
    val setPendingLegacyNonOffDecision: (LegacyDeviceOps.LegacyNonOffDecision?) -> Unit,
    val loadSessionsWithData: suspend () -> Unit,
    val loadSessionsCatalogOnly: suspend () -> Unit,
    val syncViolationThresholds: () -> Unit,
    val refreshHazardLatch: () -> Unit,
    val clearLoadingState: () -> Unit,
)
