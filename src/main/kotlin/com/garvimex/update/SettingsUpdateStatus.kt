/*
 * Models the update states shown in settings as a sealed hierarchy, so a when over it can be
 * exhaustive; only Available and Error carry data.
 */
package com.garvimex.update

sealed class SettingsUpdateStatus {
    data object Idle : SettingsUpdateStatus()
    data object Checking : SettingsUpdateStatus()
    data object UpToDate : SettingsUpdateStatus()
    data class Available(val versionSemver: String) : SettingsUpdateStatus()
    data object Offline : SettingsUpdateStatus()
    data class Error(val message: String) : SettingsUpdateStatus()
}
