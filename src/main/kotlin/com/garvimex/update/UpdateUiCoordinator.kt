/*
 * Keeps update UI state in two StateFlows: the manifest whose dialog should show, or null, and the
 * status shown in settings. applyCheckResult first persists a check result through UpdatePrefs,
 * then updates both flows.
 */
package com.garvimex.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateUiCoordinator {
    private val _pendingManifest = MutableStateFlow<UpdateManifest?>(null)
    val pendingManifest: StateFlow<UpdateManifest?> = _pendingManifest.asStateFlow()

    /**
     * Seeded from the stored status when the object first initialises, so the previous outcome
     * shows before any new check.
     */
    private val _settingsStatus = MutableStateFlow(
        UpdatePrefs.lastSettingsStatus(),
    )
    val settingsStatus: StateFlow<SettingsUpdateStatus> = _settingsStatus.asStateFlow()

    fun showUpdateDialog(manifest: UpdateManifest) {
        _pendingManifest.value = manifest
    }

    fun dismissUpdateDialog() {
        _pendingManifest.value = null
    }

    fun setSettingsStatus(status: SettingsUpdateStatus) {
        _settingsStatus.value = status
    }

    fun applyCheckResult(
        result: UpdateCheckResult,
        showDialog: Boolean,
    ) {
        UpdatePrefs.recordCheckResult(result)
        when (result) {
            is UpdateCheckResult.UpToDate -> setSettingsStatus(SettingsUpdateStatus.UpToDate)
            is UpdateCheckResult.Available -> {
                setSettingsStatus(SettingsUpdateStatus.Available(result.manifest.versionSemver))
                // Only Available with showDialog set opens the dialog. Other results leave any
                // pending manifest as it is.
                if (showDialog) {
                    showUpdateDialog(result.manifest)
                }
            }
            is UpdateCheckResult.SkippedOffline -> setSettingsStatus(SettingsUpdateStatus.Offline)
            is UpdateCheckResult.Failed -> setSettingsStatus(SettingsUpdateStatus.Error(result.message))
        }
    }
}
