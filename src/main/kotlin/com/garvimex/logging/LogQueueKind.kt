/*
 * Kinds of logger queue items: a log line, a flush request, or shutdown.
 */
package com.garvimex.logging

internal enum class LogQueueKind {
    LINE,
    FLUSH,
    SHUTDOWN
}
