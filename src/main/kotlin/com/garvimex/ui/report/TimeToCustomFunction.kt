/*
 * A callable wrapper that hands each time-to value, with the callback and shared preset-mode state
 * it holds, to onTimeToCustom.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState

internal class TimeToCustomFunction(
    private val onTimeTo: (String) -> Unit,
    private val presetModeOverride: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onTimeToCustom(
            onTimeTo = onTimeTo,
            presetModeOverride = presetModeOverride,
            value = value,
        )
    }
}
