/*
 * Entry points that read the current device from an OnlineStatusEnvironment and pass it, with the
 * environment's three functions, to the matching OnlineStatusHidOps method.
 */
package com.garvimex.hid.deviceops

object OnlineStatusOps {
    suspend fun ensureOn(env: OnlineStatusEnvironment): Boolean {
        // With no current device, no report is sent and the result is false.
        val device = env.currentDevice() ?: return false
        return OnlineStatusHidOps.ensureOn(device, env.perform, env.makeReport, env.makeStatusReport)
    }

    suspend fun ensureOff(env: OnlineStatusEnvironment): Boolean {
        val device = env.currentDevice() ?: return false
        return OnlineStatusHidOps.ensureOff(device, env.perform, env.makeReport, env.makeStatusReport)
    }

    suspend fun ensureWait(env: OnlineStatusEnvironment): Boolean {
        val device = env.currentDevice() ?: return false
        return OnlineStatusHidOps.ensureWait(device, env.perform, env.makeReport, env.makeStatusReport)
    }
}
