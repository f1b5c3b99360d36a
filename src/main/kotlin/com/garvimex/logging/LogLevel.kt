/*
 * Severity levels for log entries, declared in order from TRACE to ERROR.
 */
package com.garvimex.logging

enum class LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
