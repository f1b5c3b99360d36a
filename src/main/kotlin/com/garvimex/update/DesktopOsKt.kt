@file:JvmName("DesktopOsKt")

package com.garvimex.update

/**
 * Debian-архитектура текущей JVM:
 * `arm64` для aarch64 / arm64, иначе `amd64`.
 */
internal fun currentLinuxDebArch(): String {
    // Missing or unrecognised os.arch falls back to amd64, same as x86_64 and x64.
    val arch = (System.getProperty("os.arch") ?: "").lowercase()
    return when (arch) {
        "aarch64", "arm64" -> "arm64"
        "amd64", "x86_64", "x64" -> "amd64"
        else -> "amd64"
    }
}
