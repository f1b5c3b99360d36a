package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Запуск корутины онлайн-мониторинга: отменяет прежнюю и запускает цикл опроса на [Dispatchers.Default].
 */
internal object OnlinePollingLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        cancelExisting: () -> Unit,
        env: OnlinePollingEnvironment,
    ): Job {
        // Runs before the launch so a previous polling job is cancelled rather than left polling
        // beside the new one.
        cancelExisting()
        return scope.launch(Dispatchers.Default) {
            OnlinePollingRunner.runLoop(env)
        }
    }
}
