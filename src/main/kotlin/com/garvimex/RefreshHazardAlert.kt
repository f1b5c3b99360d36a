/*
 * Re-evaluates the hazard latch alert in the currently selected app language.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager

internal fun refreshHazardAlert(
    manager: DeviceManager,
    appLanguageDelegate: MutableState<AppLanguage>,
) {
    // Reads the language at call time.
    manager.hazard.refreshHazardLatchAlert(appLanguageDelegate.value)
}
