package com.garvimex.hid.deviceops

import kotlinx.coroutines.Job

/**
 * Контекст [OnlineManagerFacade]: фаза, старт/стоп, polling, статус, [OnlineLastMeasureRefreshOps].
 */
class OnlineManagerFacadeEnvironment(
    val phaseEnv: OnlinePhaseEnvironment,
    val onlineStatusEnv: OnlineStatusEnvironment,
    val deviceStatusChangeEnv: OnlineDeviceStatusChangeEnvironment,
    val lastMeasureRefreshEnv: OnlineLastMeasureRefreshEnvironment,
    val onlineStartEnv: (Int) -> OnlineStartEnvironment,
    val stopLifecycleEnv: OnlineStopLifecycleEnvironment,
    val onlinePollingEnv: OnlinePollingEnvironment,
    val assignLifecycleJob: (Job) -> Unit,
    val assignPollingJob: (Job) -> Unit,
    val cancelPollingJob: () -> Unit
)
