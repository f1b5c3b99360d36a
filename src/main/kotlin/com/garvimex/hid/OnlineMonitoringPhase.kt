/*
 * Lists the states that online monitoring can be in.
 */
package com.garvimex.hid

enum class OnlineMonitoringPhase {
    Idle,
    Active,
    PausedOpenSession,
    StoppedWithBuffer,
    StoppedSaved,
}
