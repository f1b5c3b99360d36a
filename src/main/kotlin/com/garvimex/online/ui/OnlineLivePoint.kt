/*
 * One live sample, whose timestamp defaults to the creation time in epoch milliseconds.
 */
package com.garvimex.online.ui

data class OnlineLivePoint(val index: Int, val values: DoubleArray, val time: Long = System.currentTimeMillis())
