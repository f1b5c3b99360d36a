/*
 * Runs a config write in a fixed order. It clears the previous error, then rejects the write if a
 * legacy process conflict is found or the platform rule forbids it. Next it builds the payload
 * from the current config with the FLAGS wire bytes merged in, writes it, and returns the result
 * of post-write verification. Each rejection records a message first, but a missing device returns
 * false without recording one.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.hidFileCtrlParamWireBytes

/**
 * Оркестрация записи config: проверки → merge FLAGS → запись → post-write CRC.
 */
internal object ConfigWriteRunner {
    fun writeDeviceConfig(env: ConfigWriteEnvironment): Boolean {
        env.clearError()
        if (env.hasLegacyProcessConflict()) {
            env.recordError("Обнаружена запущенная старая программа (EClerk-Mix/Reset). Закройте её перед записью.")
            return false
        }
        if (!env.isConfigWriteAllowed()) {
            env.recordError("Запись конфигурации с этой платформы запрещена (имя с '#').")
            return false
        }
        val device: Device = env.currentDevice() ?: return false
        val payload = device.config.toWritablePayload(
            hidFileCtrlParamWireBytes(device.type, device.flags),
        )
        env.writeConfigPayload(payload)
        return env.verifyAfterWrite(device)
    }
}
