/*
 * Pairs a getter and setter for three display-unit states and one decimal-count state, each
 * passing the value straight to or from the caller-owned MutableState with no conversion or stored
 * state of its own.
 */
package com.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit

// Read and write helpers for the unit and decimal-count states
// that the settings screen keeps in MutableState holders.

private fun readTemperatureUnit(state: MutableState<TemperatureDisplayUnit>): TemperatureDisplayUnit =
    state.value

/**
 * Assigning value is a snapshot-state write, so composables reading this holder are scheduled to
 * recompose.
 */
private fun writeTemperatureUnit(
    state: MutableState<TemperatureDisplayUnit>,
    v: TemperatureDisplayUnit,
) {
    state.value = v
}

private fun readHpaUnit(state: MutableState<PressureHpaDisplayUnit>): PressureHpaDisplayUnit =
    state.value

private fun writeHpaUnit(state: MutableState<PressureHpaDisplayUnit>, v: PressureHpaDisplayUnit) {
    state.value = v
}

private fun readKgfUnit(state: MutableState<PressureKgfDisplayUnit>): PressureKgfDisplayUnit =
    state.value

private fun writeKgfUnit(state: MutableState<PressureKgfDisplayUnit>, v: PressureKgfDisplayUnit) {
    state.value = v
}

private fun readValueDecimals(state: MutableState<Int>): Int = state.value

/**
 * Stores the count unchanged; no range check happens here, so zero or negative counts reach the
 * holder as given.
 */
private fun writeValueDecimals(state: MutableState<Int>, v: Int) {
    state.value = v
}
