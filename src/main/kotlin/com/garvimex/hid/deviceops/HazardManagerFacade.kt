/*
 * Forwards hazard chart, latch-alert and violations-tab state to the ops object through an inner
 * UI facade, and reads the current device and data from lambdas at each call. Config writes and
 * latch clears fetch a fresh environment from envProvider on every call. The non-suspending
 * variants launch on the given scope and report through an optional callback. The suspending ones
 * return the write flow's result directly.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.HazardThreshold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class HazardManagerFacade(
    private val hazardOps: HazardDeviceOps,
    private val scope: CoroutineScope,
    private val envProvider: () -> HazardManagerFacadeEnvironment,
    private val currentDevice: () -> Device?,
    private val currentData: () -> DeviceData?,
) {
    private val ui = HazardUiFacade(hazardOps)

    val chartViolationThresholds: StateFlow<List<HazardThreshold>> = ui.chartViolationThresholds
    val pendingHazardLatchAlert: StateFlow<HazardLatchOps.Alert?> = ui.pendingHazardLatchAlert
    val reportFocusViolationsTab: StateFlow<Boolean> = ui.reportFocusViolationsTab

    fun setChartViolationThresholds(thresholds: List<HazardThreshold>) = ui.setChartViolationThresholds(thresholds)

    fun dismissHazardLatchAlert() = ui.dismissHazardLatchAlert()

    fun requestReportViolationsTab() = ui.requestReportViolationsTab()

    fun consumeReportViolationsTabFocus(): Boolean = ui.consumeReportViolationsTabFocus()

    fun syncViolationThresholdsFromDeviceConfig() {
        ui.syncViolationThresholdsFromDeviceConfig(currentDevice())
    }

    /**
     * The default language is read from UiLanguagePrefs each time the method is called, not once
     * when the facade is built.
     */
    fun refreshHazardLatchAlert(lang: AppLanguage = UiLanguagePrefs.language()) {
        ui.refreshHazardLatchAlert(currentDevice(), currentData(), lang)
    }

    /**
     * Returns without waiting for the write; its nullable Boolean outcome arrives only through
     * onFinished, and only when a callback was passed.
     */
    fun writeHazardConfigWithSessionClear(
        clearSessions: Boolean = false,
        onFinished: ((Boolean?) -> Unit)? = null,
    ) {
        val env = envProvider()
        HazardConfigWriteLaunchRunner.launch(
            scope,
            env.hazardConfigWriteLaunchEnv,
            clearSessions,
            onFinished,
        )
    }

    /**
     * Suspends until the write flow finishes and passes its Boolean result through unchanged.
     */
    suspend fun writeHazardConfigLatchOnlyBlocking(): Boolean {
        val env = envProvider()
        return HazardConfigWriteFlow.writeLatchOnly(env.hazardConfigWriteEnv)
    }

    /**
     * Unlike the launching variant, which takes a clearSessions flag, this one always goes through
     * the session-clearing write path.
     */
    suspend fun writeHazardConfigWithSessionClearBlocking(): Boolean {
        val env = envProvider()
        return HazardConfigWriteFlow.writeWithSessionClear(env.hazardConfigWriteEnv)
    }

    /**
     * Also returns without waiting, and delivers the outcome only through onDone.
     */
    fun clearHazardLatchOnDevice(onDone: ((Boolean?) -> Unit)? = null) {
        val env = envProvider()
        HazardLatchClearLaunchRunner.launch(scope, env.hazardLatchClearLaunchEnv, onDone)
    }
}
