/*
 * Holds the USB connect, disconnect, path-state, reset and post-connect steps as function values
 * that UsbTransportOps calls in order.
 */
package com.garvimex.hid.deviceops

class UsbTransportEnvironment(
    val disconnect: () -> Unit,
    val connect: () -> Unit,
    val clearAndroidUsbPathState: () -> Unit,
    val publishAndroidUsbPathState: () -> Unit,
    val resetDevice: () -> Unit,
    val onConnected: () -> Unit,
    val refreshFullInfo: () -> Unit,
)
