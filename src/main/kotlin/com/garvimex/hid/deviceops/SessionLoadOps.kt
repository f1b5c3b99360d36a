package com.garvimex.hid.deviceops

import com.garvimex.device.data.SessionInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Session catalog, count and last error state used when loading device sessions.
 *
 * Exposes read-only [StateFlow]s; the mutable flows stay private.
 */
class SessionLoadOps {
    private val _sessionsCount = MutableStateFlow(0)
    val sessionsCount: StateFlow<Int> = _sessionsCount

    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    val sessionInfos: StateFlow<List<SessionInfo>> = _sessionInfos

    private val _lastSessionError = MutableStateFlow<String?>(null)
    val lastSessionError: StateFlow<String?> = _lastSessionError

    /**
     * Writes the catalog alone; sessionsCount is not updated to match.
     */
    internal var sessionInfosValue: List<SessionInfo>
        get() = _sessionInfos.value
        set(value) {
            _sessionInfos.value = value
        }

    internal var sessionsCountValue: Int
        get() = _sessionsCount.value
        set(value) {
            _sessionsCount.value = value
        }

    /** Replaces the catalog, updates the count and clears the last error. */
    fun setCatalog(sessions: List<SessionInfo>) {
        // The list is set before its count, so a count collector reading sessionInfos already sees
        // the new list.
        _sessionInfos.value = sessions
        _sessionsCount.value = sessions.size
        _lastSessionError.value = null
    }

    /** Sets [sessionsCount] to the size of [sessionInfos]. */
    fun updateCountFromCatalog() {
        _sessionsCount.value = _sessionInfos.value.size
    }

    /**
     * Leaves lastSessionError as it is, unlike setCatalog.
     */
    fun clearCatalog() {
        _sessionInfos.value = emptyList()
        _sessionsCount.value = 0
    }

    /**
     * Passing null clears the error, same as clearError.
     */
    fun recordError(message: String?) {
        _lastSessionError.value = message
    }

    fun clearError() {
        _lastSessionError.value = null
    }
}
