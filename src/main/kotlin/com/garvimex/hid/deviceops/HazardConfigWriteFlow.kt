/*
 * Writes hazard thresholds to the device through a HazardConfigWriteEnvironment and, on success,
 * refreshes the hazard latch alert. Both paths stop with a localized error when config writes are
 * not allowed. The session-clearing path also turns the device off, clears the MFT and host
 * caches, rereads and audits the catalog, then writes, showing progress per stage.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.hid.LoadingProgress

/** Записать пороги на устройство, затем перечитать hazard latch alert. */
object HazardConfigWriteFlow {

    /** writeConfig → [HazardConfigWriteEnvironment.refreshHazardLatchAlert]. */
    suspend fun writeLatchOnly(env: HazardConfigWriteEnvironment): Boolean {
        if (!env.isConfigWriteAllowed()) {
            env.recordError(I18n.deviceString(TrKey.OPS_CONFIG_WRITE_FORBIDDEN_PLATFORM))
            return false
        }
        // A failed write returns false with no alert refresh and no error recorded here.
        if (!env.writeConfig()) {
            return false
        }
        env.refreshHazardLatchAlert()
        return true
    }

    /**
     * Очистка каталога сессий на устройстве и запись порогов.
     */
    suspend fun writeWithSessionClear(env: HazardConfigWriteEnvironment): Boolean {
        // With no device it returns false before the permission check, so no error is recorded.
        val dev = env.currentDevice() ?: return false
        if (!env.isConfigWriteAllowed()) {
            env.recordError(I18n.deviceString(TrKey.OPS_CONFIG_WRITE_FORBIDDEN_PLATFORM))
            return false
        }
        env.ensureDeviceOff()
        env.onProgress(
            LoadingProgress(
                isLoading = true,
                message = I18n.deviceString(TrKey.OPS_HAZARD_CLEAR_SESSIONS_ON_DEVICE)
            )
        )
        env.clearMft()
        env.clearHostMeasurementCaches()
        env.setCatalog(env.readSessionInfos(dev))
        AuditLogger.log(
            AuditAction.SETTINGS_CHANGE,
            I18n.deviceString(TrKey.OPS_AUDIT_HAZARD_CATALOG_CLEARED_FMT, dev.name)
        )

        env.onProgress(
            LoadingProgress(
                isLoading = true,
                message = I18n.deviceString(TrKey.OPS_HAZARD_WRITE_THRESHOLDS)
            )
        )
        // Sessions are already cleared by now, so a failed write still leaves them cleared.
        if (!env.writeConfig()) {
            return false
        }
        env.refreshHazardLatchAlert()
        return true
    }
}
