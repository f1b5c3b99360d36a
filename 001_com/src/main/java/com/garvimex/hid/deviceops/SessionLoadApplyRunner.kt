package com.garvimex.hid.deviceops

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
            env.applyOutcome(outcome)
        } finally {
            // Runs even if loading or applying throws, so the flag never stays raised.
            env.setLoading(false)
        }
    }
}
