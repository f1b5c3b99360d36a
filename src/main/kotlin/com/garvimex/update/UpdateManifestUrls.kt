package com.garvimex.update

/** Product update manifests (one file per OS). */
const val UPDATE_PUBLISH_BASE_URL =
    "https://vendor.example/docs/apps/eclerk-20/update"

const val CANONICAL_UPDATE_MANIFEST_URL = "$UPDATE_PUBLISH_BASE_URL/update.json"
const val CANONICAL_UPDATE_MANIFEST_URL_WINDOWS = CANONICAL_UPDATE_MANIFEST_URL
const val CANONICAL_UPDATE_MANIFEST_URL_MACOS = "$UPDATE_PUBLISH_BASE_URL/update-macos.json"
const val CANONICAL_UPDATE_MANIFEST_URL_LINUX = "$UPDATE_PUBLISH_BASE_URL/update-linux.json"

private val LEGACY_MANIFEST_URLS = listOf(
    "https://vendor.example/eclerk/2.0/update.json",
)

fun canonicalUpdateManifestUrl(os: DesktopOs): String = when (os) {
    DesktopOs.Windows -> CANONICAL_UPDATE_MANIFEST_URL_WINDOWS
    DesktopOs.MacOs -> CANONICAL_UPDATE_MANIFEST_URL_MACOS
    DesktopOs.Linux -> CANONICAL_UPDATE_MANIFEST_URL_LINUX
    // Other systems use the Windows manifest.
    DesktopOs.Other -> CANONICAL_UPDATE_MANIFEST_URL_WINDOWS
}

/**
 * Manifest URLs in try order, using the Windows manifest set.
 */
fun manifestUrlsToTry(builtInUrl: String): List<String> =
    manifestUrlsForPlatform(DesktopOs.Windows, builtInUrl)

fun manifestUrlsForPlatform(os: DesktopOs, builtInUrl: String): List<String> =
    buildList {
        val canonical = canonicalUpdateManifestUrl(os)
        val builtIn = builtInUrl.trim()
        add(canonical)
        // The built-in URL is trimmed first and skipped when blank or equal to the canonical one,
        // so the canonical URL is never tried twice.
        if (builtIn.isNotEmpty() && builtIn != canonical) add(builtIn)
        // Legacy URLs are added only for Windows, after the others, and any already listed is not
        // added again.
        if (os == DesktopOs.Windows) {
            LEGACY_MANIFEST_URLS.forEach { legacy ->
                if (!contains(legacy)) add(legacy)
            }
        }
    }

/**
 * Retry the next manifest URL only for HTTP 404/410 or an "outdated" message;
 * other errors are not treated as a reason to move on.
 */
fun shouldTryNextManifestUrlAfterFailure(message: String?): Boolean {
    // A null message counts as empty, so it never moves on; matching ignores case, so "HTTP 404"
    // also matches.
    val m = (message ?: "").lowercase()
    return m.contains("http 410") ||
        m.contains("http 404") ||
        m.contains("устарел")
}
