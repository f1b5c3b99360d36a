package com.garvimex.hid

/**
 * Synthetic `path` used for the Android USB host connection.
 */
object DeviceManagerConstants {
    /**
     * Not a filesystem path; it marks the USB host connection.
     */
    const val ANDROID_USB_ACTIVE_PATH = "android-usb://eclerk"
}
