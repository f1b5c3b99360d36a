/*
 * Decides how to satisfy a session load request: report the catalog size only, apply cached data,
 * or start a full load. Errors are recorded, and loading is cleared at the end.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

/** Логика loadSessionsDataImpl. */
object SessionGetRunner {
    suspend fun run(
        env: SessionGetEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
    ) {
        try {
            env.clearError()
            // Clearing first means the skip check and the cache lookup below see the catalog state
            // after the clear.
            if (forceRefresh) env.clearCatalogCache()
            if (SessionLoadRunner.shouldSkipCatalogOnlyLoad(withData, forceRefresh, env.catalogSize())) {
                env.setSessionsCount(env.catalogSize())
                return
            }
            SessionLoadRunner.cachedDataForSelection(
                env.sessionCache,
                withData,
                forceRefresh,
                selectedSessionIndexes,
            )?.let { cached ->
                env.applyCachedData(cached)
                val catalog = env.catalogSize()
                // Prefers the catalog size, and an empty catalog (0) falls back to the number of
                // cached sessions.
                env.setSessionsCount(if (catalog > 0) catalog else cached.sessions.size)
                env.clearProgress()
                return
            }
            env.setLoading(true)
            env.loadSessionsData(withData, selectedSessionIndexes, forceRefresh)
        } catch (e: Exception) {
            AppLogger.error("SessionLoad", "loadSessionsDataImpl failed", e)
            // A null exception message falls back to the exception's simple class name.
            env.recordError(e.message ?: e.javaClass.simpleName)
        } finally {
            // Runs on every exit, including the early returns, so loading is reset even when
            // setLoading(true) was never called.
            env.setLoading(false)
        }
    }
}
