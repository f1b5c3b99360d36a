/*
 * Groups the config and adjust operations behind one object and calls envProvider again on every
 * access. Each operation therefore sees the device and platform current at call time.
 */
package com.garvimex.hid.deviceops

class ConfigPublicFacade(
    private val configOps: ConfigWriteOps,
    private val envProvider: () -> ConfigPublicFacadeEnvironment,
) {
    val isConfigWriteAllowed: Boolean
        get() {
            val env = envProvider()
            return configOps.isConfigWriteAllowed(
                device = env.currentDevice(),
                platform = env.platform(),
            )
        }

    /**
     * The value lives in configOps rather than here, so it is shared with any other user of that
     * ConfigWriteOps; only code in this module can set it.
     */
    var lastConfigWriteError: String?
        get() = configOps.lastConfigWriteErrorValue
        internal set(value) {
            configOps.lastConfigWriteErrorValue = value
        }

    fun writeConfig(): Boolean =
        ConfigWriteRunner.writeDeviceConfig(envProvider().configWriteEnv)

    fun refreshAdjustFromDevice(): Boolean =
        AdjustRefreshOps.refreshFromDevice(envProvider().adjustRefreshEnv)

    fun writeAdjust(payload: ByteArray): Boolean =
        AdjustWriteOps.writeAdjust(envProvider().adjustWriteEnv, payload)
}
