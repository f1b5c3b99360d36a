/*
 * Bundles the cache and callbacks that the session-loading runner uses to read the catalog size,
 * report errors, set the session count and loading state, and start the actual load.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData

class SessionGetEnvironment(
    val sessionCache: SessionDataCacheOps,
    val catalogSize: () -> Int,
    val clearError: () -> Unit,
    val clearCatalogCache: () -> Unit,
    val setSessionsCount: (Int) -> Unit,
    val applyCachedData: (DeviceData) -> Unit,
    val clearProgress: () -> Unit,
    val setLoading: (Boolean) -> Unit,
    val loadSessionsData: suspend (withData: Boolean, idx: Set<Int>?, forceRefresh: Boolean) -> Unit,
    val recordError: (String) -> Unit,
)
