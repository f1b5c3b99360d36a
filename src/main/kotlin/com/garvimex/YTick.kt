/*
 * Immutable pair of a double tick value and a float fraction.
 */
package com.garvimex

data class YTick(
    val value: Double,
    val fraction: Float
)
