/*
 * The USB service runs unless the welcome is showing and the current screen is OurDevices,
 * Instruction or Settings.
 */
package com.garvimex

internal fun Screen.openWithoutLoadedEclConfig(): Boolean =
    this == Screen.OurDevices ||
        this == Screen.Instruction ||
        this == Screen.Settings

internal fun shouldRunUsbService(showWelcome: Boolean, currentScreen: Screen): Boolean =
    !(showWelcome && currentScreen.openWithoutLoadedEclConfig())
