/*
 * Describes one update check's outcome; Available carries the whole UpdateManifest, Failed a
 * message, and UpToDate and SkippedOffline no data.
 */
package com.garvimex.update

sealed class UpdateCheckResult {
    data object UpToDate : UpdateCheckResult()
    data class Available(val manifest: UpdateManifest) : UpdateCheckResult()
    data object SkippedOffline : UpdateCheckResult()
    data class Failed(val message: String) : UpdateCheckResult()
}
