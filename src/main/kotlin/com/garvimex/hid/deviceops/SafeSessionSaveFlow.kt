/*
 * Runs a device save sequence through the supplied environment. It clears any pending legacy
 * decision and requires the device to be switched off. Then it pauses, reports progress, reloads
 * the catalog and writes an audit entry naming the device.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.hid.LoadingProgress
import kotlinx.coroutines.delay

object SafeSessionSaveFlow {
    data class Result(
        val ok: Boolean,
        val failure: String? = null
    )

    suspend fun run(env: SafeSessionSaveEnvironment): Result {
        env.clearPendingLegacyDecision()

        val deviceOff = env.ensureDeviceOff()
        if (!deviceOff) {
            // Returns before the pause, progress report, reload and audit, so a switch-off failure
            // leaves the catalog untouched.
            return Result(ok = false, failure = I18n.deviceString(TrKey.OPS_SAFE_SAVE_SWITCH_OFF_FAILED))
        }

        /**
         * A fixed 650 ms suspension that does not block the thread.
         */
        delay(650)

        env.onProgress(
            LoadingProgress(
                true,
                I18n.deviceString(TrKey.OPS_SAFE_SAVE_READ_SESSIONS)
            )
        )
        env.reloadCatalog()
        val name = env.deviceName()
        AuditLogger.log(AuditAction.SESSION_LOAD, I18n.deviceString(TrKey.OPS_AUDIT_SAFE_SESSION_FMT, name))
        return Result(ok = true)
    }
}
