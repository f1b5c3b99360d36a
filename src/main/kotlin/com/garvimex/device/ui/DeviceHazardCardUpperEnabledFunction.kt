/*
 * Does the same for the upper-threshold switch, with the roles reversed. It holds the upper text
 * fields and tHiText as its own side and lowerEnabled as the opposite switch, and passes them with
 * the toggle value to setUpperEnabled. The state holders are read live at each call. devType,
 * isRht, cfg, device and the message strings are fixed when the instance is built.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceType

/** Forwards a toggle of the upper threshold switch to [setUpperEnabled] with the captured card state. */
internal class DeviceHazardCardUpperEnabledFunction(
    private val devType: DeviceType,
    private val isRht: Boolean,
    private val saveStatus: MutableState<String?>,
    private val upperEnabled: MutableState<Boolean>,
    private val upperMainText: MutableState<String>,
    private val upperRhText: MutableState<String>,
    private val tHiText: MutableState<String>,
    private val lowerEnabled: MutableState<Boolean>,
    private val cfg: DeviceConfig,
    private val writingThresholdsMessage: String,
    private val manager: DeviceGateway,
    private val device: Device?,
    private val sessionsClearedMessage: String,
    private val savedMessage: String,
    private val writeFailedMessage: String,
) : Function1<Boolean, Unit> {
    /**
     * The toggle value is forwarded as-is and goes last in the call.
     */
    override fun invoke(value: Boolean) {
        // The upper-side holders come before lowerEnabled here, which mirrors the lower class.
        // Since the String holders share a type, a mix-up between tHiText and the RH text would
        // compile silently.
        setUpperEnabled(
            devType,
            isRht,
            saveStatus,
            upperEnabled,
            upperMainText,
            upperRhText,
            tHiText,
            lowerEnabled,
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
