/*
 * Erases a device's stored sessions in one suspend sequence run entirely through a
 * ClearDeviceSessionsEnvironment. It reads the status, switches the device off if needed, clears
 * the MFT, erases flash, drops host caches and reloads full info, posting a LoadingProgress
 * message before each stage. Any exception stops the remaining stages, is logged, and yields
 * false. The loading state is cleared in every case.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

/**
 * Порядок: статус ВЫКЛ → пауза → MFT → полный erase → сброс кэшей → обновление данных.
 */
object ClearDeviceSessionsFlow {

    suspend fun run(
        env: ClearDeviceSessionsEnvironment,
    ): Boolean {
        // Without a current device nothing runs, not even setLoading, and the result is false.
        val device = env.currentDevice() ?: return false
        var success = false

        try {
            env.setLoading(true)
            env.onProgress(
                LoadingProgress(
                    isLoading = true,
                    message = I18n.deviceString(TrKey.OPS_ERASE_CHECK_STATUS),
                ),
            )
            val status = env.readStatus()
            // If the device is already OFF, the switch and the 500 ms pause are skipped and the
            // flow goes straight to clearing the MFT.
            if (status != DeviceStatus.OFF) {
                env.onProgress(
                    LoadingProgress(
                        isLoading = true,
                        message = I18n.deviceString(TrKey.OPS_ERASE_SWITCH_OFF),
                    ),
                )
                env.setStatusOff()
                // Пауза только после переключения статуса
                delay(500L)
            }
            env.onProgress(
                LoadingProgress(
                    isLoading = true,
                    message = I18n.deviceString(TrKey.OPS_ERASE_CLEAR_MFT),
                ),
            )
            env.clearMft()
            env.onProgress(
                LoadingProgress(
                    isLoading = true,
                    message = I18n.deviceString(TrKey.OPS_ERASE_ERASE_DATA),
                ),
            )
            env.eraseFlash()
            env.onProgress(
                LoadingProgress(
                    isLoading = true,
                    message = I18n.deviceString(TrKey.OPS_ERASE_REFRESH_DATA),
                ),
            )
            // Caches are dropped before refreshFullInfo, so the reload comes after both the erase
            // and the cache reset.
            env.clearHostCaches()
            env.refreshFullInfo()
            AuditLogger.log(
                AuditAction.SETTINGS_CHANGE,
                I18n.deviceString(TrKey.OPS_AUDIT_ERASE_FMT, device.name),
            )
            // success is set only after the audit entry is written, so an exception from
            // AuditLogger.log also makes the result false.
            success = true
        } catch (e: Exception) {
            AppLogger.warn("Sessions", "clearDeviceSessions error", e)
        } finally {
            env.clearLoadingState()
        }
        return success
    }
}
