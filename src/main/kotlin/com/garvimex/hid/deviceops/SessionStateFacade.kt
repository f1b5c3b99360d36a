/*
 * Exposes the session count, session details and last session error from SessionLoadOps as
 * read-only StateFlows, keeping no state of its own.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.SessionInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * Read-only view; each getter reads sessionOps on every access.
 */
class SessionStateFacade(
    private val sessionOps: SessionLoadOps,
) {
    val sessionsCount: StateFlow<Int> get() = sessionOps.sessionsCount
    val sessionInfos: StateFlow<List<SessionInfo>> get() = sessionOps.sessionInfos
    val lastSessionError: StateFlow<String?> get() = sessionOps.lastSessionError
}
