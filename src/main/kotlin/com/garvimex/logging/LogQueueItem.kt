package com.garvimex.logging

import java.util.concurrent.CountDownLatch

/** Элемент очереди логгера. */
internal data class LogQueueItem(
    val kind: LogQueueKind,
    val entry: LogEntry? = null,
    val flushLatch: CountDownLatch? = null
)
