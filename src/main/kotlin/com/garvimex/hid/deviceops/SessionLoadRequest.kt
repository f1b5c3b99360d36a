package com.garvimex.hid.deviceops

/** Parameters for a session load run. */
data class SessionLoadRequest(
    val withData: Boolean,
    val selectedSessionIndexes: Set<Int>?,
    /** When true, previously loaded data is not reused. */
    val forceRefresh: Boolean = false,
)
