@file:JvmName("AppDependenciesKt")

package com.garvimex

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.garvimex.hid.DeviceService

/**
 * Зависимости экрана. Без явного провайдера — дефолт: менеджер из [DeviceService].
 */
val LocalAppDependencies: ProvidableCompositionLocal<AppDependencies> =
    compositionLocalOf {
        // The default is used only when no provider supplies dependencies, so
        // DeviceService.manager is read lazily.
        AppDependencies(manager = DeviceService.manager)
    }
