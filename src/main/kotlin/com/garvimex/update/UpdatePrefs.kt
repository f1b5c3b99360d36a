/*
 * Persists update-check state in key-value Settings: whether automatic checks are on, when the
 * last check finished and for which installed build, a version the user dismissed, and the outcome
 * of the last check. Each method opens its own Settings() and reads or writes single keys, so
 * nothing is held in memory between calls. recordCheckCompleted supplies the time and build that
 * shouldRunStartupCheck reads. recordCheckResult writes the status that lastSettingsStatus later
 * turns back into a SettingsUpdateStatus.
 */
package com.garvimex.update

import com.garvimex.AppBuildInfo
import com.russhwolf.settings.Settings

object UpdatePrefs {
    private const val KEY_AUTO_CHECK = "update_auto_check_enabled"
    private const val KEY_LAST_CHECK_MS = "update_last_check_epoch_ms"
    private const val KEY_DISMISSED_VERSION = "update_dismissed_version_semver"
    private const val KEY_LAST_STATUS = "update_last_status"
    private const val KEY_LAST_VERSION = "update_last_version"
    private const val KEY_LAST_ERROR = "update_last_error"
    private const val KEY_LAST_CHECK_APP_VERSION = "update_last_check_app_version"

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val STARTUP_CHECK_INTERVAL_MS: Long = 24 * 60 * 60 * 1000

    /**
     * Defaults to true, so automatic checks stay on until the user turns them off.
     */
    fun autoCheckEnabled(): Boolean =
        Settings().getBoolean(KEY_AUTO_CHECK, defaultValue = true)

    fun setAutoCheckEnabled(enabled: Boolean) {
        Settings().putBoolean(KEY_AUTO_CHECK, enabled)
    }

    /**
     * Returns 0 when no check has been recorded, which shouldRunStartupCheck treats as never
     * checked.
     */
    fun lastCheckEpochMs(): Long =
        Settings().getLong(KEY_LAST_CHECK_MS, defaultValue = 0L)

    /**
     * Stores the time together with the current build, because shouldRunStartupCheck needs both
     * values.
     */
    fun recordCheckCompleted() {
        val s = Settings()
        s.putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
        s.putString(KEY_LAST_CHECK_APP_VERSION, AppBuildInfo.versionBuild)
    }

    /**
     * One startup build check per installed versionBuild, then respects 24h interval.
     * After an update, the check always runs once regardless of elapsed time.
     */
    fun shouldRunStartupCheck(nowMs: Long = System.currentTimeMillis()): Boolean {
        val s = Settings()
        val lastCheckedVersion = s.getString(KEY_LAST_CHECK_APP_VERSION, defaultValue = "")
        // A build that differs from the one recorded at the last completed check forces a check,
        // whatever the elapsed time.
        if (lastCheckedVersion != AppBuildInfo.versionBuild) return true

        val last = lastCheckEpochMs()
        if (last <= 0L) return true
        // Example: with last = 1,000 and now = 86,401,000 the gap is exactly 86,400,000, so the
        // check runs. One millisecond earlier, it is skipped.
        return nowMs - last >= STARTUP_CHECK_INTERVAL_MS
    }

    fun dismissedVersionSemver(): String =
        Settings().getString(KEY_DISMISSED_VERSION, defaultValue = "")

    fun setDismissedVersionSemver(semver: String) {
        Settings().putString(KEY_DISMISSED_VERSION, semver)
    }

    /**
     * Only the manifest side is trimmed. The stored value is compared exactly as it was saved.
     */
    fun isDismissed(manifest: UpdateManifest): Boolean =
        dismissedVersionSemver() == manifest.versionSemver.trim()

    /**
     * Each branch writes all three keys. It clears the version or error that does not apply, so no
     * value left by an earlier result survives.
     */
    fun recordCheckResult(result: UpdateCheckResult) {
        val s = Settings()
        when (result) {
            is UpdateCheckResult.UpToDate -> {
                s.putString(KEY_LAST_STATUS, "up_to_date")
                s.putString(KEY_LAST_VERSION, "")
                s.putString(KEY_LAST_ERROR, "")
            }

            is UpdateCheckResult.Available -> {
                s.putString(KEY_LAST_STATUS, "available")
                s.putString(KEY_LAST_VERSION, result.manifest.versionSemver.trim())
                s.putString(KEY_LAST_ERROR, "")
            }

            is UpdateCheckResult.SkippedOffline -> {
                s.putString(KEY_LAST_STATUS, "offline")
                s.putString(KEY_LAST_VERSION, "")
                s.putString(KEY_LAST_ERROR, "")
            }

            is UpdateCheckResult.Failed -> {
                s.putString(KEY_LAST_STATUS, "error")
                s.putString(KEY_LAST_VERSION, "")
                s.putString(KEY_LAST_ERROR, result.message)
            }
        }
    }

    /**
     * A missing or unrecognised status maps to Idle.
     */
    fun lastSettingsStatus(): SettingsUpdateStatus = when (Settings().getString(KEY_LAST_STATUS, defaultValue = "")) {
        "offline" -> SettingsUpdateStatus.Offline
        "up_to_date" -> SettingsUpdateStatus.UpToDate
        "available" -> {
            val available = Settings().getString(KEY_LAST_VERSION, defaultValue = "")
            // The stored version is rechecked against the installed build, so a finished update
            // reads as up to date. Example: build "1.4.0.0.57" against stored "1.4.0" compares
            // equal, which gives UpToDate. An unparseable stored version also gives UpToDate,
            // because isRemoteVersionNewer returns false.
            if (
                available.isNotBlank() &&
                !isRemoteVersionNewer(AppBuildInfo.versionBuild, available)
            ) {
                SettingsUpdateStatus.UpToDate
            } else {
                SettingsUpdateStatus.Available(available)
            }
        }
        "error" -> SettingsUpdateStatus.Error(Settings().getString(KEY_LAST_ERROR, defaultValue = ""))
        else -> SettingsUpdateStatus.Idle
    }
}
