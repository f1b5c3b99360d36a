/*
 * Runs the legacy normalization sequence, doing all device and UI work through callbacks in
 * LegacyNormalizeEnvironment. It reads the current device once, switches it off if needed, and
 * edits its config in place. It then clears the MFT and flash, writes the config, syncs the time,
 * resets HID and stores the status read back. A progress message is sent before each stage; a
 * failed config write sends a non-loading message and stops before time sync, reset and audit.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Цепочка нормализации legacy-устройства (как при сохранении): перевести в OFF при необходимости →
 * в hazardFlags оставить только биты 0 и 1 → сброс MFT и данных → [writeConfig] → время → HID reset → перечитать статус.
 */
internal object LegacyNormalizeFlow {

    suspend fun run(env: LegacyNormalizeEnvironment) {
        // With no current device, nothing runs and no progress is reported.
        val dev = env.currentDevice() ?: return

        val s = env.readStatus()
        if (s != DeviceStatus.OFF) {
            env.onProgress(
                LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_SWITCH_OFF)),
            )
            env.setStatusOff()
            delay(500)
            // Records OFF locally without reading the status back from the device.
            env.updateDeviceStatus(dev, DeviceStatus.OFF)
        }

        if (dev.supportsLegacyHazardExid() && dev.config.hasHazard) {
            // Masking with 0x03 keeps only bits 0 and 1, so 0x0D becomes 0x01.
            dev.config.hazardFlags = dev.config.hazardFlags and 0x03
        }

        dev.config.timeBatteryDeath = Instant.ofEpochSecond(0)

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_CLEAR_MFT)))
        env.clearMft()

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_ERASE_DATA)))
        env.eraseFlash()

        env.clearHostCaches()

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_WRITE_CONFIG)))
        // By this point the MFT and flash are already cleared; the last error text is shown if
        // present, else the localized fallback.
        if (!env.writeConfig()) {
            val err = env.getLastConfigWriteError()
            AppLogger.warn("LegacySave", "normalizeDeviceLegacySaveFlow: writeConfig failed: $err")
            env.onProgress(
                LoadingProgress(
                    false,
                    err ?: I18n.deviceString(TrKey.OPS_INIT_CONFIG_WRITE_FAILED),
                ),
            )
            return
        }

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_SYNC_TIME)))
        env.setDeviceTime()

        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_DEVICE_RESET)))
        env.resetDeviceHid()
        delay(200)

        // Reads the status again after reset, so the stored value reflects what the device reports
        // rather than the earlier assumed OFF.
        val reportedStatus = env.readStatus()
        env.updateDeviceStatus(dev, reportedStatus)

        AuditLogger.log(
            AuditAction.SETTINGS_CHANGE,
            I18n.deviceString(TrKey.OPS_AUDIT_LEGACY_NORMALIZE_FMT, dev.name),
        )
    }
}
