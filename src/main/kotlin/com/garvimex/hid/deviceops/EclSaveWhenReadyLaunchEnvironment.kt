package com.garvimex.hid.deviceops

import java.io.File

/**
 * Зависимости запуска сохранения ECL с ожиданием готовности сессий.
 *
 * @property hasSaveTarget известна ли цель сохранения.
 * @property isUsbConnected подключён ли USB HID.
 * @property saveEclDirect прямое сохранение без подключения по USB.
 * @property whenReadyEnv зависимости [EclSaveWhenReadyRunner.saveWhenReady].
 */
class EclSaveWhenReadyLaunchEnvironment(
    val hasSaveTarget: () -> Boolean,
    val isUsbConnected: () -> Boolean,
    val saveEclDirect: (File) -> Boolean,
    val whenReadyEnv: () -> EclSaveWhenReadyEnvironment,
)
