/*
 * Reads a full device snapshot in four steps: session infos, a builder seeded with them,
 * measurements added to it, then a final build. Any exception along the way is logged, the builder
 * is cleared and null is returned.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.logging.AppLogger

internal object SessionSnapshotOps {
    fun readAllDataSnapshot(
        env: SessionSnapshotEnvironment,
        dev: Device,
    ): DeviceData? {
        return runCatching {
            val sessions = env.readSessionInfos(dev)
            // With no sessions there is nothing to build, so null is returned before any builder
            // is created.
            if (sessions.isEmpty()) return null
            val builder = env.createBuilder(dev, sessions)
            env.readMeasurements(sessions, builder)
            env.buildFromBuilder()
        }.getOrElse { e ->
            AppLogger.warn("DeviceData", "readAllDataSnapshot error: $e", e)
            env.clearBuilderOnError()
            null
        }
    }
}
