/*
 * Two values that select the online chart layout.
 */
package com.garvimex.online.ui

enum class OnlineChartMode { COMBINED, SPLIT }
