package com.garvimex

import com.garvimex.device.DeviceGateway

/**
 * Зависимости экрана аппа.
 */
data class AppDependencies(
    val manager: DeviceGateway,
)
