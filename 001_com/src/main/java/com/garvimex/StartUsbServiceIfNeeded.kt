package com.garvimex

import com.garvimex.hid.DeviceService

private fun startUsbServiceIfNeeded(
    showWelcome: Boolean,
    navigationState: NavigationState,
) {
    // The USB service starts only when shouldRunUsbService allows it for the welcome state and
    // current screen.
    if (shouldRunUsbService(showWelcome, navigationState.currentScreen)) {
        DeviceService.ensureStartedAsync()
    }
}
