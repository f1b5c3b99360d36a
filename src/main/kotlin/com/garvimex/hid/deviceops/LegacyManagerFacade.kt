/*
 * Gathers the legacy HID operations behind one facade. Quiet windows, suppression, failure-streak
 * and in-progress queries go straight to LegacyDeviceOps. Dialog decisions, safe session saving,
 * normalization and the Mr Yes save go to their own ops, runners or flows. Every such call asks
 * envProvider for a fresh environment, so the environment used can differ from one call to the
 * next. Launch-style methods start work in the injected scope and report back through an optional
 * onFinished callback. The Blocking methods are suspend functions that run a flow directly in the
 * caller's coroutine.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Утилиты LEGACY_HID, проксируемые в [LegacyDeviceOps] и раннеры запусков.
 */
class LegacyManagerFacade(
    private val scope: CoroutineScope,
    private val legacyOps: LegacyDeviceOps,
    private val envProvider: () -> LegacyManagerFacadeEnvironment
) {

    /**
     * This is legacyOps' own flow, not a snapshot, so collectors see each update legacyOps makes.
     */
    val pendingLegacyNonOffDecision: StateFlow<LegacyDeviceOps.LegacyNonOffDecision?> =
        legacyOps.pendingLegacyNonOffDecision

    fun dismissPendingLegacyNonOffDecision() {
        LegacyNonOffDialogOps.dismissKeepSessions(envProvider().legacyNonOffDialogEnv)
    }

    fun acceptPendingLegacyNonOffDecisionAndNormalize() {
        LegacyNonOffDialogOps.acceptAndNormalize(envProvider().legacyNonOffDialogEnv)
    }

    fun saveCurrentSessionSafelyAndSwitchOff(onFinished: ((ok: Boolean, message: String?) -> Unit)? = null) {
        SafeSessionSaveLaunchRunner.launch(scope, envProvider().safeSessionSaveLaunchEnv, onFinished)
    }

    /**
     * When no length is given, the quiet window defaults to 45 seconds.
     */
    fun extendOptionalHidReadsQuiet(durationMs: Long = 45_000L) {
        legacyOps.extendOptionalHidReadsQuiet(durationMs)
    }

    fun optionalHidReadsQuietActive(): Boolean =
        legacyOps.optionalHidReadsQuietActive()

    fun suppressLegacyAutoNormalize(durationMs: Long = 40_000L) {
        legacyOps.suppressLegacyAutoNormalize(durationMs)
    }

    fun legacyAutoNormalizeSuppressed(): Boolean =
        legacyOps.legacyAutoNormalizeSuppressed()

    fun resetTimeGetFailureStreak() {
        legacyOps.resetTimeGetFailureStreak()
    }

    /**
     * The force flag is passed on unchanged, and the Boolean returned is legacyOps' answer.
     */
    fun markTimeGetFailureAndNeedSelfHeal(force: Boolean): Boolean =
        legacyOps.markTimeGetFailureAndNeedSelfHeal(force)

    suspend fun normalizeDeviceLegacySaveFlowBlocking() {
        LegacyNormalizeFlow.run(envProvider().legacyNormalizeEnv)
    }

    fun legacyNormalizeDeviceLikeSave(onFinished: ((ok: Boolean) -> Unit)? = null) {
        LegacyNormalizeLaunchRunner.launch(scope, envProvider().legacyNormalizeLaunchEnv, onFinished)
    }

    /**
     * Запускает сценарий Mr Yes в [scope] через [LegacyMrYesLaunchRunner]; результат получает [onFinished].
     */
    fun legacyMainFormSaveMrYes(onFinished: ((ok: Boolean, message: String?) -> Unit)? = null) {
        LegacyMrYesLaunchRunner.launch(scope, envProvider().legacyMrYesLaunchEnv, onFinished)
    }

    suspend fun legacyMainFormSaveMrYesFlowBlocking(): String? =
        LegacyMrYesFlow.run(envProvider().legacyMrYesEnv)

    /** Отложить получение полной информации после USB attach, пока идёт нормализация. */
    fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean = legacyOps.normalizeInProgress
}
