/*
 * Runs one session load for the current device, with the loading flag raised for its duration and
 * lowered in finally even if loading or applying throws. Prior data goes to the loader only for a
 * data load that is not forced; after a list-only load, previously loaded data replaces the
 * outcome's data when it still matches the new listing.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.catalogIndexOf

/** Runs [SessionLoadRunner.loadSessionsData] with loading flag management and outcome application. */
object SessionLoadApplyRunner {
    suspend fun apply(
        env: SessionLoadApplyEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
    ) {
        // Without a device, the loading flag is never touched and no outcome is applied.
        val device = env.currentDevice() ?: return
        try {
            env.setLoading(true)
            val outcome =
                SessionLoadRunner.loadSessionsData(
                    device,
                    SessionLoadRequest(withData, selectedSessionIndexes, forceRefresh),
                    priorData = if (withData && !forceRefresh) env.priorData() else null,
                    existingCatalog = env.existingCatalog(),
                    hostSessionDataDeviceSerial = env.hostSessionDataDeviceSerial(),
                    env = env.sessionLoadEnv(),
                )
            // A list-only load keeps the loaded measures while every loaded session is still listed.
            val prior = env.priorData()?.takeIf { !withData && it.hasData }
            val listed = outcome.data?.sessions.orEmpty()
            // If prior holds sessions A and B, a listing of A, B, C keeps prior, while a listing
            // of A, C drops it.
            val keep = prior != null && prior.sessions.all { catalogIndexOf(it, listed) >= 0 }
            env.applyOutcome(if (keep) outcome.copy(data = prior) else outcome)
        } finally {
            env.setLoading(false)
        }
    }
}
