/*
 * Renders one log entry as text: the timestamp, the thread name in brackets, level/tag, the
 * message and a newline, followed by the error's stack trace when there is one.
 */
package com.garvimex.logging

internal fun formatLogEntryLine(entry: LogEntry): String {
    val ts = epochMillisToIsoUtc(entry.epochMillis)
    val base =
        buildString {
            append(ts)
            append(" [")
            append(entry.threadName)
            append("] ")
            append(entry.level.name)
            append("/")
            append(entry.tag)
            append(": ")
            append(entry.message)
        }
    val err = entry.error
    return if (err == null) {
        "$base\n"
    } else {
        "$base\n${err.stackTraceToString()}"
    }
}
