package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress

/**
 * Зависимости записи конфигурации источников излучения.
 *
 * @property onProgress колбэк прогресса записи.
 * @property isConfigWriteAllowed разрешена ли запись конфигурации.
 * @property recordError запись сообщения об ошибке в состояние экрана.
 * @property currentDevice актуальное устройство.
 * @property ensureDeviceOff асинхронно выключает устройство перед записью.
 * @property clearMft сброс MFT.
 * @property clearHostMeasurementCaches сброс кэшей измерений.
 * @property readSessionInfos синхронное чтение каталога сессий.
 * @property setCatalog обновление каталога сессий.
 * @property writeConfig запись параметров в устройство.
 * @property refreshHazardLatchAlert обновление алерта защёлки источников.
 */
class HazardConfigWriteEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val isConfigWriteAllowed: () -> Boolean,
    val recordError: (String) -> Unit,
    val currentDevice: () -> Device?,
    val ensureDeviceOff: suspend () -> Unit,
    val clearMft: () -> Unit,
    val clearHostMeasurementCaches: () -> Unit,
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val setCatalog: (List<SessionInfo>) -> Unit,
    val writeConfig: () -> Boolean,
    val refreshHazardLatchAlert: () -> Unit,
)
