/*
 * Starts a full device inspection as a coroutine in the given scope, after first calling the
 * caller's cancel hook. It logs the start, logs any failure other than cancellation, and logs the
 * elapsed time in a finally block.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Обёртка запуска полной инспекции устройства.
 */
internal object DeviceFullInfoLaunchRunner {

    fun launch(
        scope: CoroutineScope,
        cancelExisting: () -> Unit,
        runSuspend: suspend () -> Unit,
    ): Job {
        // The caller's hook runs before the launch, so it can stop an earlier inspection job
        // first.
        cancelExisting()
        return scope.launch {
            val jobStartNs = System.nanoTime()
            AppLogger.info("Device", "getFullInfo job start")
            try {
                runSuspend()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it reaches the coroutine and is not logged as a
                // failure by the generic catch below.
                throw e
            } catch (e: Exception) {
                AppLogger.warn("Device", "getFullInfo failed", e)
            } finally {
                // Nanoseconds are truncated to whole milliseconds. For example, 1_500_000_000 ns
                // gives 1500 ms, which is logged as a warning.
                val elapsedMs = (System.nanoTime() - jobStartNs) / 1_000_000
                val message = "getFullInfo job finish elapsed=${elapsedMs}ms"
                if (elapsedMs >= 1_000) {
                    AppLogger.warn("Device", message)
                } else {
                    AppLogger.info("Device", message)
                }
            }
        }
    }
}
