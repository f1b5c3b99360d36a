/*
 * Supplies the JVM values for queue size, rotation threshold, backup count and active file name,
 * plus clock, thread-name and ISO-8601 UTC helpers.
 */
package com.garvimex.logging

internal const val QUEUE_CAPACITY = 4096
internal const val MAX_BYTES_PER_FILE = 2_000_000L
internal const val MAX_BACKUPS = 4
internal const val LOG_BASENAME = "eclerk-app.log"

internal fun currentEpochMillis(): Long = System.currentTimeMillis()

internal fun currentThreadLabel(): String = Thread.currentThread().name

internal fun epochMillisToIsoUtc(epochMillis: Long): String = java.time.Instant.ofEpochMilli(epochMillis).toString()
