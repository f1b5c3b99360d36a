/*
 * Runs the environment callbacks in a fixed order to stop or restart a USB transport, and logs
 * failures under the "USB" tag.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

/**
 * USB transport operations driven through the callbacks of a [UsbTransportEnvironment].
 */
object UsbTransportOps {
    /**
     * A failing disconnect is logged and skipped, so path state is still cleared and the device is
     * still reset.
     */
    fun stop(env: UsbTransportEnvironment) {
        try {
            env.disconnect()
        } catch (err: Throwable) {
            AppLogger.warn("USB", "transport.disconnect in stop", err)
        }
        env.clearAndroidUsbPathState()
        env.resetDevice()
    }

    fun resetTransport(env: UsbTransportEnvironment) {
        // Any exception ends the sequence at that step, so a failed connect leaves path state
        // cleared, with nothing published and no refresh.
        try {
            env.disconnect()
            env.clearAndroidUsbPathState()
            env.connect()
            env.publishAndroidUsbPathState()
            env.onConnected()
            env.refreshFullInfo()
        } catch (err: Throwable) {
            AppLogger.warn("USB", "resetTransport failed", err)
        }
    }
}
