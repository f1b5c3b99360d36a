/*
 * Runs the connect-time flow for a device. It reads identity, firmware, status, adjust and config
 * data through the environment's reports on the default dispatcher and builds a Device, then
 * publishes it and records a path hint. Next it either records a pending legacy non-off decision
 * and stops, or loads the sessions. Errors are logged, not rethrown, and the finally block always
 * clears the loading state and logs how long the flow took.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.ProtocolContract
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceFullInfoRunner {
    suspend fun run(env: DeviceFullInfoEnvironment) {
        // Taken before the try so the elapsed time in finally covers early returns and failures
        // too.
        val flowStartedAt = System.nanoTime()
        try {
            val built =
                withContext(Dispatchers.Default) {
                    AppLogger.info("Device", "getFullInfo: read identity")
                    val builder =
                        Device.Builder(
                            typeBuffer = env.performReport(env.makeReport(UsbCommands.GET_DEVICE_TYPE)),
                        )
                    builder.parseSerialNumber(
                        bytes = env.performReport(env.makeReport(UsbCommands.GET_SERIAL_NUMBER)),
                    )
                    // One firmware request serves both the trace preview and parseSoftVersion.
                    val firmwareRx = env.performReport(env.makeReport(UsbCommands.GET_FIRMWARE_VERSION))
                    val firmwareFour = ProtocolContract.extractFirmwareFour(firmwareRx)
                    AppLogger.trace("Device") {
                        "GET_FIRMWARE_VERSION rx=${ProtocolContract.firmwareResponseHexPreview(firmwareRx)} " +
                            "raw4=${firmwareFour.joinToString(" ") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }} " +
                            "display=${ProtocolContract.formatFirmwareVersion(firmwareFour)}"
                    }
                    builder.parseSoftVersion(
                        bytes = firmwareRx,
                    )
                    builder.parseStatus(
                        bytes = env.performReport(env.makeReport(UsbCommands.GET_STATUS)),
                    )
                    AppLogger.info("Device", "getFullInfo: read adjust/config")
                    builder.parseAdjust(bytes = env.readAdjustPayload())
                    // Read the config in chunks of up to 56 bytes until the size the device
                    // reports (capped at 256) is covered.
                    var offset = 0
                    // Starting at 256 makes the first chunk 56 bytes. Once the builder knows the
                    // expected size, it bounds the loop. For example, if it reports 100, the
                    // second chunk is 44 bytes at offset 56 and the loop stops at 100.
                    var size = 256
                    while (offset < size) {
                        val count = minOf(size - offset, 56)
                        builder.parseConfig(
                            bytes = env.performReport(env.makeReportWithOffset(UsbCommands.GET_CONFIG, count, offset)),
                        )
                        // A reported size at or below the new offset ends the loop, and any size
                        // above 256 is cut to 256.
                        size = minOf(256, builder.getRawSizeExpected())
                        offset += count
                    }
                    builder.build()
                }

            AppLogger.info("Device", "getFullInfo: set device serial=${built.serialNumber} status=${built.status}")
            env.setDevice(built)
            env.activeHidPath()?.let { path ->
                env.updateUsbPathHint(
                    path,
                    "${built.name.trim().ifEmpty { built.typeTitle }} · SN ${built.serialNumber}",
                )
            }
            // The gate is on only when the status is not OFF and none of the three overrides
            // apply.
            val legacySafetyGateEnabledInInitialFlow =
                built.status != DeviceStatus.OFF &&
                    !env.isNormalizeInProgress() &&
                    !env.isLegacyAutoNormalizeSuppressed() &&
                    !env.userChoseKeepSessions()
            if (legacySafetyGateEnabledInInitialFlow) {
                AppLogger.info("Device", "getFullInfo: legacy non-off prompt status=${built.status}")
                // An existing pending decision is kept, not replaced, but the return below skips
                // session loading either way.
                if (env.pendingLegacyNonOffDecision() == null) {
                    env.setPendingLegacyNonOffDecision(
                        LegacyDeviceOps.LegacyNonOffDecision(
                            status = built.status,
                            deviceName = built.name.trim().ifEmpty { built.typeTitle },
                        ),
                    )
                }
                return
            }
            // Without eager loading, only the catalog is read, followed by the threshold sync and
            // the hazard latch refresh.
            if (!built.eagerLoadAllSessionsOnConnect()) {
                AppLogger.info("Device", "getFullInfo: load sessions catalog")
                env.loadSessionsCatalogOnly()
                env.syncViolationThresholds()
                env.refreshHazardLatch()
            } else {
                AppLogger.info("Device", "getFullInfo: eager load all sessions")
                env.loadSessionsWithData()
            }
        } catch (t: Exception) {
            AppLogger.error("SessionLoad", "getSessions post-connect flow", t)
        } finally {
            env.clearLoadingState()
            val flowElapsedMs = (System.nanoTime() - flowStartedAt) / 1_000_000L
            val message = "getFullInfo flow elapsed=${flowElapsedMs}ms"
            // Flows taking one second or more are logged as warnings.
            if (flowElapsedMs >= 1000L) {
                AppLogger.warn("Device", message)
            } else {
                AppLogger.info("Device", message)
            }
        }
    }
}
