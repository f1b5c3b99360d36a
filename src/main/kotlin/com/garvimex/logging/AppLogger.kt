/*
 * Filters log calls by a minimum level and queues each message that passes, stamped with time and
 * thread, through PlatformLogging. The overloads that take a ready string build the message before
 * the level check. The lambda overloads build it only after the check passes. start() re-arms a
 * one-shot flag, so shutdown() stops platform logging at most once per start. flushForExport hands
 * a bounded flush request to PlatformLogging.flushDisk.
 */
package com.garvimex.logging

import java.util.concurrent.atomic.AtomicBoolean

object AppLogger {
    /**
     * This field is volatile so that a level change made on one thread is seen by the logging
     * calls on other threads.
     */
    @Volatile
    var minLevel: LogLevel = LogLevel.DEBUG

    // Ensures shutdown() stops the platform logging only once per start().
    private val shutdownDone = AtomicBoolean(false)

    /**
     * A level passes when its LogLevel constant is declared at or after minLevel, because the
     * check compares enum ordinals.
     */
    private fun enabled(level: LogLevel): Boolean = level.ordinal >= minLevel.ordinal

    fun trace(tag: String, message: String, err: Throwable? = null) = log(LogLevel.TRACE, tag, message, err)
    fun debug(tag: String, message: String, err: Throwable? = null) = log(LogLevel.DEBUG, tag, message, err)
    fun info(tag: String, message: String, err: Throwable? = null) = log(LogLevel.INFO, tag, message, err)
    fun warn(tag: String, message: String, err: Throwable? = null) = log(LogLevel.WARN, tag, message, err)
    fun error(tag: String, message: String, err: Throwable? = null) = log(LogLevel.ERROR, tag, message, err)

    /**
     * The lambda runs only when TRACE is enabled, so building the message costs nothing when it is
     * filtered out.
     */
    fun trace(tag: String, message: () -> String) {
        if (!enabled(LogLevel.TRACE)) return
        emit(LogLevel.TRACE, tag, message(), null)
    }

    fun trace(tag: String, err: Throwable?, message: () -> String) {
        if (!enabled(LogLevel.TRACE)) return
        emit(LogLevel.TRACE, tag, message(), err)
    }

    fun debug(tag: String, message: () -> String) {
        if (!enabled(LogLevel.DEBUG)) return
        emit(LogLevel.DEBUG, tag, message(), null)
    }

    fun debug(tag: String, err: Throwable?, message: () -> String) {
        if (!enabled(LogLevel.DEBUG)) return
        emit(LogLevel.DEBUG, tag, message(), err)
    }

    fun info(tag: String, message: () -> String) {
        if (!enabled(LogLevel.INFO)) return
        emit(LogLevel.INFO, tag, message(), null)
    }

    fun info(tag: String, err: Throwable?, message: () -> String) {
        if (!enabled(LogLevel.INFO)) return
        emit(LogLevel.INFO, tag, message(), err)
    }

    fun warn(tag: String, message: () -> String) {
        if (!enabled(LogLevel.WARN)) return
        emit(LogLevel.WARN, tag, message(), null)
    }

    fun warn(tag: String, err: Throwable?, message: () -> String) {
        if (!enabled(LogLevel.WARN)) return
        emit(LogLevel.WARN, tag, message(), err)
    }

    fun error(tag: String, message: () -> String) {
        if (!enabled(LogLevel.ERROR)) return
        emit(LogLevel.ERROR, tag, message(), null)
    }

    fun error(tag: String, err: Throwable?, message: () -> String) {
        if (!enabled(LogLevel.ERROR)) return
        emit(LogLevel.ERROR, tag, message(), err)
    }

    /**
     * Callers of the string overloads have already built the message, even when this check drops
     * it.
     */
    private fun log(level: LogLevel, tag: String, message: String, err: Throwable?) {
        if (!enabled(level)) return
        emit(level, tag, message, err)
    }

    /**
     * The time and thread label are taken here, on the calling thread, before the entry goes to
     * the platform queue.
     */
    private fun emit(level: LogLevel, tag: String, message: String, err: Throwable?) {
        PlatformLogging.enqueue(
            LogEntry(
                epochMillis = currentEpochMillis(),
                threadName = currentThreadLabel(),
                level = level,
                tag = tag,
                message = message,
                error = err,
            ),
        )
    }

    fun start() {
        shutdownDone.set(false) // allow repeated start/stop cycles in the same process
        PlatformLogging.start()
    }

    fun shutdown() {
        // Idempotent: only the first call after start() stops the platform logging.
        if (!shutdownDone.compareAndSet(false, true)) return
        // Never let shutdown throw.
        runCatching { PlatformLogging.stop() }
    }

    /**
     * The result comes straight from PlatformLogging.flushDisk, with a default timeout of 10,000
     * ms. The method is declared to throw InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun flushForExport(timeoutMs: Long = 10_000): Boolean = PlatformLogging.flushDisk(timeoutMs)

}
