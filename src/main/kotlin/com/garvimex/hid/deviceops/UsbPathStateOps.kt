/*
 * Keeps the USB path state consistent. Paths are labelled from hints or from their tail. Each path
 * change stores the list, re-reads the active path from the service and drops hints for paths that
 * are gone.
 */
package com.garvimex.hid.deviceops

internal object UsbPathStateOps {
    fun displayLabel(
        path: String,
        hints: Map<String, String>,
    ): String {
        hints[path]?.let { return it }
        // Without a hint, show the part after the last '#', shortened to 32 chars with a leading ellipsis
        val tail =
            path.substringAfterLast('#', path)
        // A 40-char tail becomes an ellipsis plus its last 31 chars, 32 chars in all.
        return if (tail.length <= 32) tail else "…${tail.takeLast(31)}"
    }

    fun applyPathsChanged(
        env: UsbPathStateEnvironment,
        paths: List<String>,
    ) {
        env.setPaths(paths)
        env.setActivePath(env.activePathFromService())
        if (paths.isEmpty()) {
            env.setHints(emptyMap())
        } else {
            val allowed = paths.toSet()
            // Drops hints whose path is no longer listed, so stale labels do not linger.
            env.setHints(env.hints().filterKeys { it in allowed })
        }
    }

    fun publishAndroidSyntheticPath(
        env: UsbPathStateEnvironment,
        syntheticPath: String,
    ) {
        env.setPaths(listOf(syntheticPath))
        // The synthetic path becomes both the only listed path and the active one, without asking
        // the service.
        env.setActivePath(syntheticPath)
    }

    fun clearAndroidSyntheticPath(env: UsbPathStateEnvironment) {
        env.setPaths(emptyList())
        env.setActivePath(null)
    }
}
