package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Хуки подсистемы загрузки сессий на основе [DeviceData.Builder].
 */
class SessionSnapshotEnvironment(
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val createBuilder: (Device, List<SessionInfo>) -> DeviceData.Builder,
    /** Заполнение builder измерениями переданных сессий. */
    val readMeasurements: (List<SessionInfo>, DeviceData.Builder) -> Unit,
    val buildFromBuilder: () -> DeviceData?,
    val clearBuilderOnError: () -> Unit
)
