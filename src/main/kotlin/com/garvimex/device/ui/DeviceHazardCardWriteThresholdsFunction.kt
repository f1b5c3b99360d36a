/*
 * Turns a press of the write-thresholds action into a no-argument callback. Unlike the switch
 * callbacks, it binds both threshold sides: each side's enabled flag, main text, temperature text
 * and RH text. It also binds the confirm-dialog flag showWriteThresholdsConfirm and passes
 * everything to onWriteThresholdsClick. All MutableState values are read when invoke runs, not
 * when the object is built. A rebuilt card needs a new instance to change device, cfg or the
 * message strings.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceType

/** Forwards a click on the write-thresholds action to [onWriteThresholdsClick] with the captured card state. */
internal class DeviceHazardCardWriteThresholdsFunction(
    private val device: Device?,
    private val showWriteThresholdsConfirm: MutableState<Boolean>,
    private val cfg: DeviceConfig,
    private val devType: DeviceType,
    private val isRht: Boolean,
    private val lowerEnabled: MutableState<Boolean>,
    private val lowerMainText: MutableState<String>,
    private val tLoText: MutableState<String>,
    private val lowerRhText: MutableState<String>,
    private val upperEnabled: MutableState<Boolean>,
    private val upperMainText: MutableState<String>,
    private val tHiText: MutableState<String>,
    private val upperRhText: MutableState<String>,
    private val writingThresholdsMessage: String,
    private val manager: DeviceGateway,
    private val saveStatus: MutableState<String?>,
    private val sessionsClearedMessage: String,
    private val savedMessage: String,
    private val writeFailedMessage: String,
) : Function0<Unit> {
    /**
     * Takes no argument. Everything onWriteThresholdsClick needs comes from the bound fields.
     */
    override fun invoke() {
        // The lower group is passed as enabled, main, tLoText, RH, and the upper group follows the
        // same order. This differs from the switch classes, so compare against
        // onWriteThresholdsClick's signature when adding a parameter.
        onWriteThresholdsClick(
            device,
            showWriteThresholdsConfirm,
            cfg,
            devType,
            isRht,
            lowerEnabled,
            lowerMainText,
            tLoText,
            lowerRhText,
            upperEnabled,
            upperMainText,
            tHiText,
            upperRhText,
            writingThresholdsMessage,
            manager,
            saveStatus,
            sessionsClearedMessage,
            savedMessage,
            writeFailedMessage,
        )
    }
}
