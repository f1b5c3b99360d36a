/*
 * Runs the fixed legacy save sequence for the current device through an injected
 * LegacyMrYesEnvironment and returns null on success or a localized error message. The environment
 * supplies every device call, progress report and catalog or cache update. LegacyMrYesHelpers
 * provides logging and the legacy hazard check. The device's config object is changed in place
 * before writeConfig is called. Each step is awaited in order, and four cases return a message
 * early: no device, a forbidden write, a failed write, or a device lost after the reset;
 * exceptions from unguarded calls reach the caller.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.DeviceStatus
import com.garvimex.device.LastConfigStore
import com.garvimex.hid.LoadingProgress
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Legacy mrYes sequence:
 * `GetStatus` → `SetStatus(OFF)` if needed → `CMD_MFT_CLEAR` → `WriteConfig` → time sync → `RESET_DEVICE`
 * → `GetStatus` → `SetStatus(OFF)`, followed by a full-info refresh.
 *
 * The **POST-OFF** step and the final full-info refresh are **soft** (`runCatching`), so a failure there
 * does not unwind the whole flow.
 */
internal object LegacyMrYesFlow {
    /**
     * @return `null` on success, or an error message.
     */
    suspend fun run(env: LegacyMrYesEnvironment): String? {
        // dev is a var because it is looked up again after the reset, which can change or drop the
        // current device.
        var dev = env.currentDevice() ?: return I18n.deviceString(TrKey.OPS_DEVICE_NOT_CONNECTED_DETAIL)
        // This check runs before anything is saved or sent, so a forbidden write leaves the device
        // untouched; the error is also stored in env for later getLastConfigWriteError calls.
        if (!env.isConfigWriteAllowed()) {
            val err = I18n.deviceString(TrKey.OPS_CONFIG_WRITE_FORBIDDEN_PLATFORM)
            env.setLastConfigWriteError(err)
            LegacyMrYesHelpers.log(err)
            AuditLogger.log(AuditAction.SETTINGS_CHANGE, "Legacy mrYes: $err")
            return err
        }

        // The config is saved to LastConfigStore before it is changed, with period masked to 16
        // bits, so 0x12345 is stored as 0x2345.
        val c0 = dev.config
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_LAST_CONFIG_SAVE_FMT, dev.name))
        LastConfigStore.save(
            c0.name,
            c0.period and 0xFFFF,
            c0.recordType,
            c0.startType,
            c0.isBlinking,
        )

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_CHECK_STATUS)))
        LegacyMrYesHelpers.log("GET_STATUS…")
        var status0 = env.readStatus()
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_MRYES_STATUS_BEFORE_FMT, status0))

        // A device already reported OFF skips the switch-off and the 500 ms wait.
        if (status0 != DeviceStatus.OFF) {
            env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_SWITCH_OFF)))
            LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_SET_STATUS_OFF_DELAY))
            env.setStatusOff()
            // Short settle before the device is marked OFF.
            delay(500)
            // The local status is set to OFF without reading it back from the device.
            dev.updateStatus(DeviceStatus.OFF)
        }

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_CLEAR_MFT)))
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_CLEAR_MFT_LEGACY))
        env.clearMft()
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_READ_SESSIONS_AFTER_MFT))
        // The catalog is rebuilt from a fresh read right after the clear, then host caches are
        // dropped so no stale session data survives.
        val freshInfos = env.readSessionInfos(dev)
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_SESSIONS_IN_CATALOG_FMT, freshInfos.size))
        env.setCatalog(freshInfos)
        env.clearHostCaches()

        // Clear the hazard latch, keeping only the two low flag bits.
        if (with(LegacyMrYesHelpers) { dev.legacyMrYesClearsHazardLikeCpp() } && dev.supportsLegacyHazardExid() && dev.config.hasHazard) {
            dev.config.hazardFlags = dev.config.hazardFlags and 0x03
            LegacyMrYesHelpers.log("hazard latch cleared (legacy T/RHT/2PT/P)")
        }

        // The battery-death time is reset to the epoch in the config before it is written.
        dev.config.timeBatteryDeath = Instant.EPOCH
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_BAT_DEATH_RESET))

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_WRITE_CONFIG)))
        LegacyMrYesHelpers.log("writeConfig…")
        // On failure the error stored by env is preferred over the generic text, and the flow
        // stops before time sync and reset, with the device already OFF and its MFT cleared.
        if (!env.writeConfig()) {
            val msg = env.getLastConfigWriteError()
                ?: I18n.deviceString(TrKey.OPS_SAVE_CONFIG_WRITE_FAILED_DETAIL)
            LegacyMrYesHelpers.log("writeConfig FAILED: $msg")
            AuditLogger.log(AuditAction.SETTINGS_CHANGE, I18n.deviceString(TrKey.OPS_AUDIT_MRYES_CONFIG_WRITE_FMT, msg))
            return msg
        }
        LegacyMrYesHelpers.log("writeConfig OK")

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_SYNC_TIME)))
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_TIME_SET_PC))
        env.setDeviceTime()

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_DEVICE_RESET)))
        LegacyMrYesHelpers.log("RESET_DEVICE (HID)")
        // The quiet window is extended before the reset is sent; the later 90_000 call is logged
        // as 90 s, so these values are milliseconds.
        env.extendHidQuiet(120_000)
        env.resetDeviceHid()

        // Pause after the reset before querying the device again.
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_PAUSE_AFTER_RESET_USB))
        delay(1200)

        // If no device is found, the flow returns the lost-device message even though the config
        // was already written.
        dev = env.currentDevice() ?: run {
            val lost = I18n.deviceString(TrKey.OPS_AFTER_RESET_DEVICE_LOST)
            LegacyMrYesHelpers.log(lost)
            return lost
        }

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_WAIT_AFTER_RESET)))
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_GET_STATUS_AFTER_RESET))
        // Only the catalog is reloaded here; the full-info refresh comes at the end.
        val stAfterReset = env.awaitStableAfterReset("AFTER_RESET")
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_STATUS_AFTER_RESET_FMT, stAfterReset))
        dev.updateStatus(stAfterReset)
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_LOAD_CATALOG_ONLY))
        env.reloadCatalog()

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_SWITCH_OFF_FINAL)))
        LegacyMrYesHelpers.log("POST_RESET_SET_OFF")
        // Any exception in this block is caught and logged, and the flow continues.
        val postOff = runCatching {
            env.performSetOff()
            delay(500)
            val st = env.awaitStableAfterReset("POST_OFF")
            LegacyMrYesHelpers.log("POST_RESET_GET_STATUS=$st")
            dev.updateStatus(st)
        }
        postOff.exceptionOrNull()?.let { LegacyMrYesHelpers.log("POST_RESET_SET_OFF failed: ${it.message}") }

        // Falls back to the previous device so the final audit entry still has a name.
        dev = env.currentDevice() ?: dev

        env.extendHidQuiet(90_000)
        LegacyMrYesHelpers.log("extend HID quiet 90s post mrYes (TIME_GET vs USB)")
        env.suppressAutoNormalize(45_000)
        LegacyMrYesHelpers.log("suppress legacy auto-normalize 45s (avoid RESET_DATA after mrYes)")

        // A failed refresh is only logged; the method still returns null.
        runCatching {
            LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_POST_MRYES_FULL_INFO))
            env.refreshFullInfo()
        }.onFailure { LegacyMrYesHelpers.log("post mrYes getFullInfoSuspend: $it") }

        // This entry is written even when the POST-OFF step or the refresh failed.
        AuditLogger.log(AuditAction.SETTINGS_CHANGE, "Legacy Main.cpp mrYes: MFT+WriteConf+SetTime+Reset+OFF: ${dev.name}")
        return null
    }
}
