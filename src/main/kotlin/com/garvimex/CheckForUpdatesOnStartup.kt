/*
 * Runs a single startup update check and hands its result to the UI coordinator.
 */
package com.garvimex

import com.garvimex.update.AppUpdate
import com.garvimex.update.UpdatePrefs
import com.garvimex.update.UpdateUiCoordinator

import kotlinx.coroutines.delay

// Проверка обновлений при запуске
suspend fun checkUpdates() {
    // Each guard returns silently; all three must pass before the delay or the check.
    if (!AppUpdate.isSupported()) return
    if (!UpdatePrefs.autoCheckEnabled()) return
    if (!UpdatePrefs.shouldRunStartupCheck()) return
    delay(2500)
    val result = AppUpdate.checkForUpdates(false)
    UpdateUiCoordinator.applyCheckResult(result, true)
}
