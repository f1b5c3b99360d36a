/*
 * Holds one log call as AppLogger queues it. The error field is null when no throwable was passed.
 */
package com.garvimex.logging

data class LogEntry(
    val epochMillis: Long,
    val threadName: String,
    val level: LogLevel,
    val tag: String,
    val message: String,
    val error: Throwable?,
)
