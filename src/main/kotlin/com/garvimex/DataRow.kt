/*
 * Immutable record of one device event; all three fields are plain strings.
 */
package com.garvimex

data class DataRow(
    val deviceName: String,
    val eventType: String,
    val timestamp: String
)
