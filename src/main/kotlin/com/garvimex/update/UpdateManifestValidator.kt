/*
 * Checks update URLs before they are used. Manifest and download URLs must both pass
 * parseHttpsUri. Manifest URLs must also name an allowed host. Failures throw
 * IllegalArgumentException from require, or IllegalStateException from error.
 */
package com.garvimex.update

import java.net.URI

/**
 * HTTPS-only источники манифеста и загрузок обновлений.
 *
 * Манифест — только с разрешённых доменов.
 */
object UpdateManifestValidator {

    val allowedManifestHosts: Set<String> = setOf(
        "vendor.example",
        "www.vendor.example",
    )

    fun validateManifestUrl(url: String): URI {
        val uri = parseHttpsUri(url, "manifest")
        val host = uri.host?.lowercase()
            ?: error("Manifest URL has no host")
        // Both sides are lowercased and compared exactly, so a subdomain of a listed host is
        // rejected.
        val ok = allowedManifestHosts.map { it.lowercase() }.any { allowed ->
            host == allowed
        }
        require(ok) { "Manifest host not allowed: $host" }
        return uri
    }

    fun validateDownloadUrl(url: String): URI {
        return parseHttpsUri(url, "download")
    }

    private fun parseHttpsUri(url: String, label: String): URI {
        val trimmed = url.trim()
        require(trimmed.isNotEmpty()) { "Empty $label URL" }
        val uri = runCatching { URI(trimmed) }
            .getOrElse { error("Invalid $label URL: $trimmed") }
        // A relative URI has a null scheme, and equals on a null String returns false, so it is
        // rejected here.
        require(uri.scheme.equals("https", ignoreCase = true)) {
            "Only HTTPS $label URLs are allowed (got ${uri.scheme})"
        }
        require(!uri.host.isNullOrBlank()) { "$label URL has no host" }
        return uri
    }
}
