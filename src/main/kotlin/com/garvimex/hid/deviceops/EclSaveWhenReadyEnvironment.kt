package com.garvimex.hid.deviceops

import java.io.File

/**
 * Зависимости сохранения ECL при готовности: подгрузка сессий → [saveEcl] → сброс загрузки.
 *
 * @property loadAllSessions подгрузка всех сессий (suspend).
 * @property saveEcl запись файла (сессии уже в кэше).
 */
class EclSaveWhenReadyEnvironment(
    val isFullCache: () -> Boolean,
    val loadAllSessions: suspend () -> Unit,
    val saveEcl: (File) -> Boolean,
    val clearLoadingState: () -> Unit,
)
