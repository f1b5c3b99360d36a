/*
 * Fills the session cache before writing the ECL file and turns each outcome into a Result with a
 * localized message. The cache is checked again after loadAllSessions because loading can finish
 * without filling it, and then nothing is written. clearLoadingState runs in finally on every
 * path, exceptions included.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.logging.AppLogger
import java.io.File

/**
 * Подгружает все сессии в кэш, если он не полный, затем пишет файл; в конце всегда сбрасывает состояние загрузки.
 */
object EclSaveWhenReadyRunner {

    data class Result(
        val ok: Boolean,
        val message: String,
    )

    suspend fun saveWhenReady(
        env: EclSaveWhenReadyEnvironment,
        file: File,
    ): Result {
        try {
            if (!env.isFullCache()) {
                env.loadAllSessions()
            }
            if (!env.isFullCache()) {
                return Result(false, I18n.deviceString(TrKey.OPS_ECL_LOAD_ALL_SESSIONS_FAILED))
            }
            val ok = env.saveEcl(file)
            val message = if (ok)
                I18n.deviceString(TrKey.OPS_SAVED_FILE_FMT, file.name)
            else
                I18n.deviceString(TrKey.OPS_FILE_WRITE_ERROR)
            return Result(ok, message)
        } catch (e: Exception) {
            AppLogger.error("EclConfig", "saveEclConfigWhenReady failed", e)
            // The exception's own message is shown when present, and the generic text only when it
            // is null.
            return Result(false, e.message ?: I18n.deviceString(TrKey.OPS_GENERIC_ERROR))
        } finally {
            env.clearLoadingState()
        }
    }
}
