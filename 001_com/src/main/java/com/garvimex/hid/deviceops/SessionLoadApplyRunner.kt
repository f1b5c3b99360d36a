package com.garvimex.hid.deviceops

import com.garvimex.device.data.sessionInfoMatchesCatalog

/** Runs [SessionLoadRunner.loadSessionsData] with loading flag management and outcome application. */
object SessionLoadApplyRunner {
    suspend fun apply(
        env: SessionLoadApplyEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
    ) {
        // Without a device nothing runs: the loading flag is never raised and no outcome is
        // applied.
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
            val prior = env.priorData()?.takeIf { it.hasData }
            val listed = outcome.data?.sessions.orEmpty()
            env.applyOutcome(
                if (withData || prior == null || !prior.sessions.all { s -> listed.any { sessionInfoMatchesCatalog(it, s) } }) outcome
                else outcome.copy(data = prior),
            )
        } finally {
            // Runs even if loading or applying throws, so the flag never stays raised.
            env.setLoading(false)
        }
    }
}
