/*
 * Classifies the os.name property, lowercased with Locale.ROOT, by substring on every access; win
 * is tested first, and ANDROID is never returned.
 */
package com.garvimex.common

import java.util.Locale

/**
 * Определение ОС по `os.name`.
 */
val currentPlatform: Platform
    get() {
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        return when {
            os.contains("win") -> Platform.WINDOWS
            os.contains("mac") -> Platform.MACOS
            os.contains("nix") || os.contains("nux") -> Platform.LINUX
            else -> Platform.UNKNOWN
        }
    }
