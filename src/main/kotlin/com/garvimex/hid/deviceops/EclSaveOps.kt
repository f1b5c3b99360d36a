/*
 * Writes the current device's ECL file, first reading a full data snapshot over USB when memory
 * holds none.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import java.io.File

internal object EclSaveOps {

    fun saveConfig(env: EclSaveEnvironment, file: File): Boolean {
        // With no device it returns false and logs nothing.
        val dev = env.resolveDevice() ?: return false
        return try {
            val mem = env.currentData()
            val data =
                if (env.isUsbConnected() && (mem == null || !mem.hasData)) {
                    env.readAllDataSnapshot(dev) ?: mem
                } else {
                    mem
                }
            val cfgBytes = env.configPayload(dev)
            EclExportOps.writeEclFile(file, dev, data, cfgBytes)
            // Applied whenever USB is connected and data is present, so memory data that already
            // existed is applied again as well; the connection is checked a second time here.
            if (env.isUsbConnected() && data != null && data.hasData) {
                env.applyDataSnapshot(data)
            }
            AppLogger.info(
                "EclConfig",
                "saveEclConfig OK: sessions=${data?.sessions?.size ?: 0} file=${file.name}",
            )
            true
        } catch (e: Exception) {
            AppLogger.error("EclConfig", "saveEclConfig error", e)
            false
        }
    }
}
