package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableState

/**
 * Forwards each value it receives unchanged to onTimeFromCustom with the held state.
 */
internal class TimeFromHandler(private val timeFrom: MutableState<String?>) : (String) -> Unit {
  override fun invoke(value: String) {
    onTimeFromCustom(timeFrom, value)
  }
}
