/*
 * Holds Compose-observable navigation state and remembers whether the sidebar collapse was
 * automatic, so automatic expansion only reverses automatic collapses and never a collapse the
 * user chose.
 */
package com.garvimex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class NavigationState {
    var currentScreen: Screen by mutableStateOf(Screen.Device)
    var sidebarCollapsed: Boolean by mutableStateOf(false)

    /**
     * True only while the current collapse came from applyAutoCollapse; any user toggle clears it.
     */
    private var autoCollapsed by mutableStateOf(false)

    fun toggleSidebarByUser() {
        sidebarCollapsed = !sidebarCollapsed
        autoCollapsed = false
    }

    fun applyAutoCollapse(shouldCollapse: Boolean) {
        if (shouldCollapse) {
            if (!sidebarCollapsed) {
                sidebarCollapsed = true
                autoCollapsed = true
            }
        } else {
            if (autoCollapsed) {
                sidebarCollapsed = false
                autoCollapsed = false
            }
        }
    }
}
