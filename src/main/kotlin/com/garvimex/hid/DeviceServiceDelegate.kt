package com.garvimex.hid

/**
 * Only the connect and disconnect callbacks must be implemented; the rest default to no-ops.
 */
interface DeviceServiceDelegate {
    fun didConnectDevice()
    fun didDisconnectDevice()

    /** HID pathlari yangilandi. */
    fun usbHidPathsChanged(paths: List<String>) {}

    /** Kerakli HID qurilmaga o'tkazildi. */
    fun activeHidSwitched() {}

    /** USB attach dan keyin birinchi [com.garvimex.hid.deviceops.DeviceInstrumentFacade.getFullInfoSuspend]
     * keyinga qoldirilsinmi. Standart holatda `false`. */
    fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean = false
}
