package com.garvimex.hid.deviceops

object OnlineStopLifecycleRunner {
    suspend fun stop(
        env: OnlineStopLifecycleEnvironment,
        switchToOff: Boolean,
        awaitDeviceOff: Boolean,
    ) {
        env.setLastStopRequestedOff(switchToOff)
        // Monitoring and polling stop on both paths before any pause or phase change.
        env.disableMonitoring()
        env.cancelPolling()

        if (!switchToOff) {
            env.enterUiPauseWithDeviceOn()
            env.recomputePhase()
            return
        }

        // switchToOff=true: clear the UI pause, then switch the device off and reload the catalog.
        env.clearUiPauseAndMarkSaved()
        // The phase updates before the device-off wait, not after it.
        env.recomputePhase()
        OnlineStopRunner.stopWithDeviceOff(env.stopWithOffEnv())
    }
}
