/*
 * Reacts to USB connect and disconnect through callback environments. Connecting clears offline,
 * session, legacy-choice and chart-threshold state, then schedules a forced device time read
 * unless normalization is running. Disconnecting does nothing while normalization runs, because
 * that drop is treated as a USB bounce; otherwise it calls the environment's host-state reset.
 * resetHostState stops online monitoring and its job before it clears device, measurement and
 * legacy state.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

/** USB connect/disconnect и сброс состояния хоста. */
internal object DeviceConnectOps {
    fun onUsbConnect(env: DeviceConnectEnvironment) {
        AppLogger.info("Device", "didConnectDevice")
        env.clearOfflineState()
        env.clearSessionHostState()
        env.resetLegacyUserChoice()
        env.clearChartViolationThresholds()
        if (!env.isNormalizeInProgress()) {
            env.scheduleForcedDeviceTimeRead()
        }
    }

    fun onUsbDisconnect(env: DeviceDisconnectEnvironment) {
        AppLogger.info("Device", "didDisconnectDevice")
        // A disconnect during normalize is expected, so resetting here would discard the device
        // and session mid-operation.
        if (env.isNormalizeInProgress()) {
            AppLogger.debug(
                "Device",
                "didDisconnectDevice: skip resetDevice during legacy mrYes/normalize (USB bounce)",
            )
            return
        }
        env.resetHostState()
    }

    fun resetHostState(env: DeviceResetEnvironment) {
        env.stopOnlineMonitoringWithoutOff()
        env.cancelOnlineLifecycleJob()
        env.clearOnlineStopFlags()
        env.clearOnlineHistory()
        env.clearConnectedDevice()
        env.clearMeasurementAndSessionState()
        env.resetLegacyOnDisconnect()
        env.clearChartViolationThresholds()
    }
}
