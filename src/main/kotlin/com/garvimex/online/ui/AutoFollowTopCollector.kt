/*
 * Sets a follow-top flag to true when both integers are zero. Otherwise, a true third value clears
 * it, and a false one leaves it unchanged.
 */
package com.garvimex.online.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class AutoFollowTopCollector(
    private val autoFollowTop: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val atTop =
            value.first == 0 && value.second == 0
        when {
            atTop -> autoFollowTop.value = true
            value.third -> autoFollowTop.value = false
        }
    }
}
