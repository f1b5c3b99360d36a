/*
 * Runs GET_MEASURE_LAST on Dispatchers.Default, builds a LastMeasure from the response and hands
 * it to the environment, logging any exception instead. Both overloads read the current device
 * before launching, and when it is null they make no request. The three-argument overload also
 * calls onFinished on that null path and on every exit of the launched block, so a caller can
 * clear its in-flight state.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Фоновое обновление [LastMeasure] через GET_MEASURE_LAST.
 */
object OnlineLastMeasureRefreshOps {

    fun launchRefresh(scope: CoroutineScope, env: OnlineLastMeasureRefreshEnvironment) {
        val dev = env.currentDevice() ?: return
        scope.launch(Dispatchers.Default) {
            try {
                val response = env.performGetMeasureLast()
                // Uses the device captured before launch, even if the current device changes while
                // the request runs.
                val lm = LastMeasure.makeWith(dev, response)
                env.onLastMeasure(lm)
            } catch (e: Exception) {
                AppLogger.warn("Online", "refreshLastMeasure error", e)
            }
        }
    }

    /**
     * Полный контур: в любом исходе вызывать [onFinished] (для сброса inFlight в facade
     * после early-return, когда на фоне нет устройства).
     */
    fun launchRefresh(
        scope: CoroutineScope,
        env: OnlineLastMeasureRefreshEnvironment,
        onFinished: () -> Unit
    ) {
        val dev = env.currentDevice() ?: run {
            onFinished()
            return
        }
        scope.launch(Dispatchers.Default) {
            try {
                val response = env.performGetMeasureLast()
                val lm = LastMeasure.makeWith(dev, response)
                env.onLastMeasure(lm)
            } catch (e: Exception) {
                AppLogger.warn("Online", "refreshLastMeasure error", e)
            } finally {
                // Placed in finally so that a failed request still calls onFinished.
                onFinished()
            }
        }
    }
}
