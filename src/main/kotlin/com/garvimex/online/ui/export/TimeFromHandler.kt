package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableState

/**
 * Writes each value it receives unchanged into the held state.
 */
internal class TimeFromHandler(private val timeFrom: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    timeFrom.value = value
  }
}
