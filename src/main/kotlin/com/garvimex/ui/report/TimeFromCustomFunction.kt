/*
 * A callable wrapper that hands each time-from value, with the callback and shared preset-mode
 * state it holds, to onTimeFromCustom.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState

internal class TimeFromCustomFunction(
    private val onTimeFrom: (String) -> Unit,
    private val presetModeOverride: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onTimeFromCustom(
            onTimeFrom = onTimeFrom,
            presetModeOverride = presetModeOverride,
            value = value,
        )
    }
}
