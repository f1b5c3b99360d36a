/*
 * A suspend lambda over a coroutine scope that only sets the given panel visibility state to true.
 */
package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShowPanelAction(private val panelVisible: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    panelVisible.value = true
  }
}
