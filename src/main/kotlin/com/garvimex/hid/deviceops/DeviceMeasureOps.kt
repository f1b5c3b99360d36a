/*
 * Performs one measurement cycle: trigger a single measurement, wait, read the last result, then
 * parse it using the current device, either into a LastMeasure or into a Long paired with an
 * IntArray. A missing device or any thrown error yields null, and errors are logged.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

object DeviceMeasureOps {
    /**
     * Один опрос: LET_MEASURE_ONCE → пауза → GET_MEASURE_LAST.
     * @return распарсенное измерение или null при ошибке / нет устройства.
     */
    suspend fun oneMeasureAndReadLast(env: DeviceMeasureEnvironment): LastMeasure? {
        val device = env.currentDevice() ?: return null
        return try {
            env.performLetMeasureOnce()
            // A fixed 500 ms wait sits between the trigger and the read; delay suspends the
            // coroutine rather than blocking the thread.
            delay(500L)
            val result = env.performGetMeasureLast()
            LastMeasure.makeWith(device, result)
        } catch (e: Throwable) {
            AppLogger.warn("Measure", "oneMeasureAndReadLastMeasure error", e)
            null
        }
    }

    suspend fun oneMeasureAndReadLastRawU16(env: DeviceMeasureEnvironment): Pair<Long, IntArray>? {
        val device = env.currentDevice() ?: return null

        return try {
            env.performLetMeasureOnce()
            delay(500L)
            val result = env.performGetMeasureLast()
            LastMeasure.readRawU16Channels(device, result)
        } catch (e: Throwable) {
            AppLogger.warn("Measure", "oneMeasureAndReadLastRawU16Channels error", e)
            null
        }
    }
}
