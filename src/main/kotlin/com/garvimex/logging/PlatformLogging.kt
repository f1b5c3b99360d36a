/*
 * Buffers log entries in a bounded in-memory queue and has one daemon thread write them to a
 * size-rotated file in the logs directory. Callers only enqueue LINE, FLUSH or SHUTDOWN commands,
 * and only after start has run. The writer thread alone formats lines, flushes, closes and renames
 * files. A flush request carries a latch that the writer counts down once every line queued ahead
 * of it has been written. Both export functions first request such a flush, then collect the
 * active file and its numbered backups, either concatenated as text or AES-encrypted into a zip.
 */
package com.garvimex.logging

import com.garvimex.StoragePaths
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

// JVM implementation: enqueue-only hot path; single background writer flushes to disk.
object PlatformLogging {
    // Desktop can always provide a plaintext fallback.
    val supportsPlainLogExport: Boolean = true

    // Password-protected export via zip4j (AES).
    val supportsEncryptedLogExport: Boolean = true

    /**
     * started ensures only one writer thread runs; stopping keeps concurrent stop calls from both
     * shutting down.
     */
    private val started = AtomicBoolean(false)
    private val stopping = AtomicBoolean(false)

    /**
     * A bounded FIFO shared by callers and the writer thread; its order means a FLUSH or SHUTDOWN
     * is handled after every line enqueued before it.
     */
    private val queue = ArrayBlockingQueue<LogQueueItem>(QUEUE_CAPACITY)
    /**
     * Total dropped lines; it is never reset, not even by stop.
     */
    private val drops = AtomicInteger(0)
    private var writerThread: Thread? = null

    /**
     * Volatile because stop may close it from the calling thread while the writer thread otherwise
     * owns it.
     */
    @Volatile
    private var writer: BufferedWriter? = null

    @Volatile
    private var currentFile: File? = null

    /**
     * Read and written only by the writer thread.
     */
    private var linesSinceFlush = 0

    fun start() {
        if (!started.compareAndSet(false, true)) return
        StoragePaths.logsDir()
        writerThread =
            Thread(
                {
                    writerLoop()
                },
                "EClerk-LogWriter",
            ).apply {
                // As a daemon thread it does not keep the JVM alive; buffered lines reach disk
                // only through a flush, a rotation or stop.
                isDaemon = true
                priority = Thread.NORM_PRIORITY - 1
                start()
            }
        // Minimal banner
        enqueue(
            LogEntry(
                epochMillis = System.currentTimeMillis(),
                threadName = Thread.currentThread().name,
                level = LogLevel.INFO,
                tag = "App",
                message = "Logging started; log directory=${StoragePaths.logsDir().absolutePath}",
                null,
            ),
        )
    }

    fun stop() {
        if (!started.get()) return
        if (!stopping.compareAndSet(false, true)) return
        try {
            queue.offer(LogQueueItem(LogQueueKind.SHUTDOWN))
            // Waits at most five seconds; the finally block closes the writer and resets both
            // flags whether or not the thread finished, so start can run again.
            writerThread?.join(5000)
        } catch (t: Throwable) {
            System.err.println("EClerk: log writer shutdown failed: ${t.message}")
        } finally {
            writerThread = null
            closeWriterQuietly()
            started.set(false)
            stopping.set(false)
        }
    }

    fun enqueue(entry: LogEntry) {
        if (!started.get()) return
        // Non-blocking: a full queue drops the entry instead of stalling the caller.
        if (!queue.offer(LogQueueItem(LogQueueKind.LINE, entry))) {
            val n = drops.incrementAndGet()
            // Reports the 1st, 500th, 1000th and later drops, so a flood of drops prints a few
            // lines rather than one per entry.
            if (n == 1 || n % 500 == 0) {
                System.err.println(
                    "EClerk: log queue full, dropped $n lines (increase capacity or reduce logging)",
                )
            }
        }
    }

    fun flushDisk(timeoutMs: Long): Boolean {
        if (!started.get()) return false
        val latch = CountDownLatch(1)
        // False if the queue is full; otherwise true only if the writer reaches this command
        // within timeoutMs.
        if (!queue.offer(LogQueueItem(LogQueueKind.FLUSH, flushLatch = latch))) return false
        return latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    fun exportLogsPlainText(target: File): Result<Unit> =
        runCatching {
            // The flush result is ignored, so export goes on with whatever is on disk after at
            // most 15 seconds.
            flushDisk(15_000)
            val dir = StoragePaths.logsDir()
            val inputs =
                dir
                    .listFiles()
                    ?.filter { it.isFile && isExportedLogName(it.name) }
                    .orEmpty()
            target.parentFile?.mkdirs()
            target.bufferedWriter(Charsets.UTF_8).use { out ->
                if (inputs.isEmpty()) {
                    out.appendLine("(no log files)")
                } else {
                    // Name order puts eclerk-app.log before .1 through .4, which is newest data
                    // first across files.
                    inputs.sortedBy { it.name }.forEach { f ->
                        out.appendLine("=== ${f.name} ===")
                        f.forEachLine { line -> out.appendLine(line) }
                    }
                }
            }
        }

    fun exportLogsZip(
        targetZip: File,
        password: String,
    ): Result<Unit> =
        runCatching {
            flushDisk(15_000)
            val dir = StoragePaths.logsDir()
            val inputs =
                dir
                    .listFiles()
                    ?.filter { it.isFile && isExportedLogName(it.name) }
                    .orEmpty()
            // Unlike plain export, having no inputs fails the Result instead of writing a
            // placeholder.
            check(inputs.isNotEmpty()) { "No log files in ${dir.absolutePath}" }

            val parent = checkNotNull(targetZip.parentFile) { "No parent directory for ${targetZip.absolutePath}" }
            parent.mkdirs()
            if (targetZip.exists() && !targetZip.delete()) {
                error("Cannot replace existing file: ${targetZip.absolutePath}")
            }

            // Built under a unique name next to the target and then renamed, so the target appears
            // only once the zip is complete.
            val staging = File(parent, targetZip.name + ".export-${System.nanoTime()}.part")
            if (staging.exists()) staging.delete()
            val scratchDir = Files.createTempDirectory("eclerk-log-export").toFile()
            val zip = ZipFile(staging, password.toCharArray())
            try {
                val params =
                    ZipParameters().apply {
                        compressionMethod = CompressionMethod.DEFLATE
                        encryptionMethod = EncryptionMethod.AES
                        isEncryptFiles = true
                    }
                // Each log is copied to a scratch directory first, so zip4j reads a fixed snapshot
                // while the writer thread may still append or rotate.
                inputs
                    .map { source ->
                        File(scratchDir, source.name).also { dest ->
                            source.inputStream().use { input ->
                                dest.outputStream().use { output -> input.copyTo(output) }
                            }
                        }
                    }.forEach { zip.addFile(it, params) }
            } finally {
                // Close errors are swallowed so the scratch copies are still removed.
                runCatching { zip.close() }
                scratchDir.deleteRecursively()
            }

            // renameTo can fail, for example across file systems; copying then deleting is the
            // fallback.
            if (!staging.renameTo(targetZip)) {
                staging.copyTo(targetZip, overwrite = true)
                staging.delete()
            }
        }

    /**
     * Accepts any .log name plus numbered backups: eclerk-app.log.3 leaves "3", which parses,
     * while eclerk-app.log.old leaves "old", which does not.
     */
    private fun isExportedLogName(name: String): Boolean =
        name.endsWith(".log", ignoreCase = true) ||
            (name.startsWith("$LOG_BASENAME.") && name.removePrefix("$LOG_BASENAME.").toIntOrNull() != null)

    private fun writerLoop() {
        try {
            // A failed open here is tolerated; the next LINE command retries it.
            runCatching { openWriterFresh() }
            while (true) {
                val cmd = queue.take()
                try {
                    when (cmd.kind) {
                        LogQueueKind.LINE -> {
                            // Reopens after an earlier error closed the writer; FLUSH and SHUTDOWN
                            // do not reopen it.
                            if (writer == null) openWriterFresh()
                            appendAndMaybeRotate(formatLogEntryLine(cmd.entry!!))
                        }
                        LogQueueKind.FLUSH -> {
                            try {
                                writer?.flush()
                            } finally {
                                // Counted down even if flush throws, so the waiter in flushDisk is
                                // released and gets true rather than timing out.
                                cmd.flushLatch?.countDown()
                            }
                        }
                        LogQueueKind.SHUTDOWN -> {
                            try {
                                writer?.flush()
                            } finally {
                                closeWriterQuietly()
                            }
                            return
                        }
                    }
                } catch (e: Exception) {
                    // A failure on one command closes the writer, and the loop moves on to the
                    // next command.
                    System.err.println("EClerk: log write failed: ${e.message}")
                    closeWriterQuietly()
                }
            }
        } catch (e: InterruptedException) {
            // take was interrupted; the flag is restored and the loop exits.
            Thread.currentThread().interrupt()
        } finally {
            closeWriterQuietly()
        }
    }

    private fun openWriterFresh() {
        closeWriterQuietly()
        val dir = StoragePaths.logsDir()
        // Always the same active name; backups exist only through renames in rotateLocked.
        val f = File(dir, LOG_BASENAME)
        currentFile = f
        // Appends to the active file; 32KiB buffer, flushed every 48 lines or on rotation.
        writer = BufferedWriter(OutputStreamWriter(FileOutputStream(f, true), StandardCharsets.UTF_8), 32 * 1024)
    }

    private fun closeWriterQuietly() {
        try {
            writer?.close()
        } catch (_: Exception) {
        } finally {
            writer = null
        }
    }

    private fun appendAndMaybeRotate(line: String) {
        val w = writer ?: return
        w.write(line)
        linesSinceFlush++
        if (linesSinceFlush >= 48) {
            w.flush()
            linesSinceFlush = 0
        }
        // File length counts only bytes already flushed, so the size check can trail the written
        // lines by up to the buffered amount.
        val len = currentFile?.length() ?: 0L
        if (len >= MAX_BYTES_PER_FILE) {
            w.flush()
            linesSinceFlush = 0
            rotateLocked()
        }
    }

    /**
     * With MAX_BACKUPS 4 it deletes .4, shifts .3 to .4, .2 to .3 and .1 to .2, moves the active
     * file to .1 and reopens an empty active file, keeping at most four backups.
     */
    private fun rotateLocked() {
        closeWriterQuietly()
        val dir = StoragePaths.logsDir()
        val active = File(dir, LOG_BASENAME)
        try {
            val oldest = File(dir, "$LOG_BASENAME.$MAX_BACKUPS")
            oldest.delete()
            for (i in MAX_BACKUPS - 1 downTo 1) {
                val from = File(dir, "$LOG_BASENAME.$i")
                val to = File(dir, "$LOG_BASENAME.${i + 1}")
                if (from.exists()) {
                    if (to.exists()) to.delete()
                    from.renameTo(to)
                }
            }
            val firstBackup = File(dir, "$LOG_BASENAME.1")
            if (firstBackup.exists()) firstBackup.delete()
            if (active.exists()) {
                active.renameTo(firstBackup)
            }
        } catch (_: Exception) {
            // Best-effort
        }
        // Runs even if a rename failed, in which case appending resumes on the same file.
        openWriterFresh()
    }
}
