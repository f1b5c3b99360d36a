package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableState

/**
 * Writes each value it receives unchanged into the held state.
 */
internal class TimeToHandler(private val timeTo: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    timeTo.value = value
  }
}
