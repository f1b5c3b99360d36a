/*
 * Imports an ECL file, hands the result to the environment callback, then logs a summary. Any
 * exception, whether from the import or from the callback, is logged and swallowed, so callers get
 * no success signal. applyImported is not called when the import itself throws.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import com.garvimex.reports.EclImporter
import java.io.File

internal object EclLoadOps {

    fun loadFromFile(env: EclLoadEnvironment, file: File) {
        try {
            val imported = EclImporter.importAll(file)
            env.applyImported(imported.device, imported.data, file.name)
            AppLogger.info(
                "EclConfig",
                "loadEclConfig OK: type=${imported.device.typeTitle} sn=${imported.device.serialNumber} " +
                    "sessions=${imported.data?.sessions?.size ?: 0}",
            )
        } catch (e: Exception) {
            AppLogger.error("EclConfig", "loadEclConfig failed: ${file.name}", e)
        }
    }
}
