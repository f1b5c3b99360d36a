/*
 * Starts the device service asynchronously only when the welcome flag and current screen require
 * it.
 */
package com.garvimex

import com.garvimex.hid.DeviceService

internal fun applyWelcomeState(
    showWelcome: Boolean,
    navigationState: NavigationState,
) {
    if (shouldRunUsbService(showWelcome, navigationState.currentScreen)) {
        DeviceService.ensureStartedAsync()
    }
}
