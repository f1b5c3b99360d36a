/*
 * Holds one indexed sample of values, with lastNum defaulting to -1 and time to creation millis.
 */
package com.garvimex.hid

data class OnlineHistoryPoint(
    val index: Int,
    val values: DoubleArray,
    val lastNum: Long = -1L,
    val time: Long = System.currentTimeMillis(),
)
