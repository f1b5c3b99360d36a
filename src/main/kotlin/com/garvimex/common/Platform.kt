/*
 * Fixed set of operating-system tags; UNKNOWN covers unmatched systems.
 */
package com.garvimex.common

/**
 * Платформа выполнения.
 */
enum class Platform {
    WINDOWS,
    LINUX,
    MACOS,
    ANDROID,
    UNKNOWN,
}
