package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableState

/**
 * Forwards each value it receives unchanged to onTimeToCustom with the held state.
 */
internal class TimeToHandler(private val timeTo: MutableState<String?>) : (String) -> Unit {
  override fun invoke(value: String) {
    onTimeToCustom(timeTo, value)
  }
}
