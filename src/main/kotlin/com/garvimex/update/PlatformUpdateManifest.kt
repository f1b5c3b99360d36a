/*
 * Converts a serialized per-platform update manifest into the single-download UpdateManifest. On
 * macOS it copies its own top-level download fields. On Linux it takes them from the packages
 * entry that matches the current architecture. Both paths throw if the URL or sha256 is blank, and
 * any other OS throws IllegalStateException.
 */
package com.garvimex.update

import kotlinx.serialization.Serializable

@Serializable
data class PlatformUpdateManifest(
    val product: String = "EClerk 2.0",
    val versionSemver: String,
    val versionBuild: String = "",
    val publishedAt: String = "",
    val downloadUrl: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0,
    val packages: List<UpdatePackageArtifact> = emptyList(),
    val releaseNotesRu: String = "",
    val releaseNotesEn: String = "",
) {
    /**
     * If the requested language's notes are blank, the other language's notes are used, so
     * isEnglish true with releaseNotesEn "" returns releaseNotesRu.
     */
    fun releaseNotes(isEnglish: Boolean): String =
        if (isEnglish) releaseNotesEn.ifBlank { releaseNotesRu } else releaseNotesRu.ifBlank { releaseNotesEn }

    fun toUpdateManifest(os: DesktopOs): UpdateManifest =
        when (os) {
            DesktopOs.MacOs -> toUpdateManifestSingle()
            DesktopOs.Linux -> toUpdateManifestForLinux()
            else -> error("Platform manifest is not used for $os")
        }

    /**
     * Checks run before building, so a manifest with blank download fields fails here with
     * IllegalArgumentException.
     */
    private fun toUpdateManifestSingle(): UpdateManifest {
        require(downloadUrl.isNotBlank()) { "downloadUrl is required in platform manifest" }
        require(sha256.isNotBlank()) { "sha256 is required in platform manifest" }
        return UpdateManifest(
            product = product,
            versionSemver = versionSemver,
            versionBuild = versionBuild,
            publishedAt = publishedAt,
            downloadUrl = downloadUrl,
            sha256 = sha256,
            sizeBytes = sizeBytes,
            releaseNotesRu = releaseNotesRu,
            releaseNotesEn = releaseNotesEn,
        )
    }

    /**
     * The top-level downloadUrl, sha256 and sizeBytes are ignored on Linux. If several packages
     * share an arch, only the first match is used.
     */
    private fun toUpdateManifestForLinux(): UpdateManifest {
        val debArch = currentLinuxDebArch()
        val artifact =
            packages.firstOrNull { it.arch.equals(debArch, ignoreCase = true) }
                ?: error("No package for architecture $debArch in update-linux.json")
        require(artifact.downloadUrl.isNotBlank()) { "downloadUrl missing for $debArch" }
        require(artifact.sha256.isNotBlank()) { "sha256 missing for $debArch" }
        return UpdateManifest(
            product = product,
            versionSemver = versionSemver,
            versionBuild = versionBuild,
            publishedAt = publishedAt,
            downloadUrl = artifact.downloadUrl,
            sha256 = artifact.sha256,
            sizeBytes = artifact.sizeBytes,
            releaseNotesRu = releaseNotesRu,
            releaseNotesEn = releaseNotesEn,
        )
    }
}
