/*
 * Turns a change of the lower-threshold switch into a single-argument callback, usable wherever a
 * (Boolean) -> Unit is expected. It binds the card's state holders, config, gateway and message
 * strings once, then hands them with the new switch value to setLowerEnabled. The MutableState
 * objects themselves are held, so the callee sees the card's current state at each call. The
 * devType, cfg, device and string references stay as they were at construction.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceType

/** Forwards a toggle of the lower threshold switch to [setLowerEnabled] with the captured card state. */
internal class DeviceHazardCardLowerEnabledFunction(
    private val devType: DeviceType,
    private val isRht: Boolean,
    private val saveStatus: MutableState<String?>,
    private val lowerEnabled: MutableState<Boolean>,
    private val lowerMainText: MutableState<String>,
    private val lowerRhText: MutableState<String>,
    private val tLoText: MutableState<String>,
    private val upperEnabled: MutableState<Boolean>,
    private val cfg: DeviceConfig,
    private val writingThresholdsMessage: String,
    private val manager: DeviceGateway,
    private val device: Device?,
    private val sessionsClearedMessage: String,
    private val savedMessage: String,
    private val writeFailedMessage: String,
) : Function1<Boolean, Unit> {
    /**
     * The new switch value is passed on unchanged. Nothing is checked here, not even a null
     * device.
     */
    override fun invoke(value: Boolean) {
        // Arguments are positional, and several share the type MutableState<String>. Reordering
        // them would still compile but would swap fields, so this order must follow
        // setLowerEnabled's parameter list.
        setLowerEnabled(
            devType,
            isRht,
            saveStatus,
            lowerEnabled,
            lowerMainText,
            lowerRhText,
            tLoText,
            upperEnabled,
            cfg,
            writingThresholdsMessage,
            manager,
            device,
            sessionsClearedMessage,
            savedMessage,
            writeFailedMessage,
            value,
        )
    }
}
