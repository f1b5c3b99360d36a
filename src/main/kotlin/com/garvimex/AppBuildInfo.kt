/*
 * Holds fixed product and build identifiers plus update-manifest locations; the per-platform
 * manifest URL is derived from the detected operating system.
 */
package com.garvimex

import com.garvimex.update.DesktopOs
import com.garvimex.update.canonicalUpdateManifestUrl

object AppBuildInfo {
    const val PRODUCT_NAME = "Eclerk 2.0"
    const val VERSION_BASE = "2.0"
    val versionBuild: String
        get() = "2.0.1.2.baceff0"
    val buildDate: String
        get() = "26.05.2026"

    /** Публичная ссылка `update.json`. */
    val updateManifestUrl: String
        get() = "https://vendor.example/apps/eclerk-20/update/update.json"

    /** URL манифеста обновлений для текущей ОС. */
    fun updateManifestUrlForCurrentPlatform(): String =
        canonicalUpdateManifestUrl(DesktopOs.detect())
}
