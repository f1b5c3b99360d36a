/*
 * Tracks legacy-firmware state: a pending decision exposed as a state flow, two plain flags, two
 * time windows that can only be extended, and a time-read failure counter that gates self-heal
 * attempts. The windows and the counter are guarded by one lock, while the flags and the decision
 * are not.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Состояние и решения legacy-версий прошивки.
 */
class LegacyDeviceOps {
    private val lock = Any()
    private val _pendingLegacyNonOffDecision = MutableStateFlow<LegacyNonOffDecision?>(null)

    val pendingLegacyNonOffDecision: StateFlow<LegacyNonOffDecision?> = _pendingLegacyNonOffDecision

    internal var pendingDecision: LegacyNonOffDecision?
        get() = _pendingLegacyNonOffDecision.value
        set(value) { _pendingLegacyNonOffDecision.value = value }

    var normalizeInProgress = false
    var userChoseKeepSessions = false

    private var optionalHidReadsQuietUntilMs = 0L
    private var suppressLegacyAutoNormalizeUntilMs = 0L
    private var timeGetFailureStreak = 0
    private var lastTimeGetSelfHealAttemptMs = 0L

    /**
     * Keeping the later deadline means a shorter request never cuts an active quiet window short.
     */
    fun extendOptionalHidReadsQuiet(durationMs: Long) = synchronized(lock) {
        val until = System.currentTimeMillis() + durationMs
        if (until > optionalHidReadsQuietUntilMs) {
            optionalHidReadsQuietUntilMs = until
        }
    }

    fun optionalHidReadsQuietActive(): Boolean = synchronized(lock) {
        System.currentTimeMillis() < optionalHidReadsQuietUntilMs
    }

    fun suppressLegacyAutoNormalize(durationMs: Long = 40_000L) = synchronized(lock) {
        val until = System.currentTimeMillis() + durationMs
        if (until > suppressLegacyAutoNormalizeUntilMs) {
            suppressLegacyAutoNormalizeUntilMs = until
        }
    }

    fun legacyAutoNormalizeSuppressed(): Boolean = synchronized(lock) {
        System.currentTimeMillis() < suppressLegacyAutoNormalizeUntilMs
    }

    fun resetTimeGetFailureStreak() = synchronized(lock) {
        timeGetFailureStreak = 0
    }

    /**
     * Self-heal is due when force is set or the failure streak reaches four, and more than 8 s
     * have passed since the last attempt. For example, with failures at 0, 1, 2 and 3 s, the
     * fourth returns true, and a fifth at 5 s returns false. The streak is not reset here, so
     * later failures become due again once the cooldown passes.
     */
    fun markTimeGetFailureAndNeedSelfHeal(force: Boolean): Boolean = synchronized(lock) {
        timeGetFailureStreak += 1
        val now = System.currentTimeMillis()
        val cooldownPassed = (now - lastTimeGetSelfHealAttemptMs) > 8_000L
        val needByStreak = timeGetFailureStreak >= 4
        val need = (force || needByStreak) && cooldownPassed
        // The timestamp is taken only when self-heal is due, so the cooldown counts from the last
        // real attempt.
        if (need) {
            lastTimeGetSelfHealAttemptMs = now
        }
        need
    }

    /**
     * The quiet windows and the failure streak survive a disconnect; only the decision and the
     * keep-sessions flag are reset.
     */
    fun resetOnDeviceDisconnect() {
        pendingDecision = null
        userChoseKeepSessions = false
    }

    data class LegacyNonOffDecision(
        val status: DeviceStatus,
        val deviceName: String,
    )
}
