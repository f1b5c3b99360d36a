/*
 * Gives the config write path callbacks for recording errors, checking permission and
 * legacy-process conflicts, writing the payload, and verifying a device after the write.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

class ConfigWriteEnvironment(
    val clearError: () -> Unit,
    val recordError: (String) -> Unit,
    val hasLegacyProcessConflict: () -> Boolean,
    val isConfigWriteAllowed: () -> Boolean,
    val currentDevice: () -> Device?,
    val writeConfigPayload: (ByteArray) -> Unit,
    val verifyAfterWrite: (Device) -> Boolean,
)
