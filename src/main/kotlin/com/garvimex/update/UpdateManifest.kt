/*
 * Describes one serializable update release: its version, download address, SHA-256 checksum,
 * size, and release notes in Russian and English.
 */
package com.garvimex.update

import kotlinx.serialization.Serializable

/**
 * Манифест обновлений EClerk 2.0.
 */
@Serializable
data class UpdateManifest(
    val product: String = "EClerk 2.0",
    val versionSemver: String,
    val versionBuild: String = "",
    val publishedAt: String = "",
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long = 0,
    val releaseNotesRu: String = "",
    val releaseNotesEn: String = "",
) {
    /**
     * Falls back to the other language when the preferred notes are blank. For example, isEnglish
     * true with blank English notes returns the Russian notes. If both are blank, the result is
     * blank.
     */
    fun releaseNotes(isEnglish: Boolean): String =
        if (isEnglish) releaseNotesEn.ifBlank { releaseNotesRu }
        else releaseNotesRu.ifBlank { releaseNotesEn }
}
