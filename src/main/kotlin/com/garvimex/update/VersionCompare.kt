/*
 * Parses dotted version strings into ParsedVersion and orders them field by field, so an installed
 * build string can be checked against a manifest semver.
 */
package com.garvimex.update

fun parseVersionSegments(
    version: String,
    fourthSegmentIsHotfix: Boolean = true,
): ParsedVersion? {
    // Needs three integer segments, or it returns null. A non-integer fourth segment becomes
    // hotfix 0, and any later segments are ignored, so "2.10.3.1.88" gives 2, 10, 3, 1.
    val parts = version.trim().split('.')
    if (parts.size < 3) return null
    val major = parts[0].toIntOrNull() ?: return null
    val minor = parts[1].toIntOrNull() ?: return null
    val release = parts[2].toIntOrNull() ?: return null
    val hotfix = when {
        !fourthSegmentIsHotfix -> 0
        parts.size >= 4 -> parts[3].toIntOrNull() ?: 0
        else -> 0
    }

    return ParsedVersion(major, minor, release, hotfix)
}

fun compareVersions(
    a: ParsedVersion,
    b: ParsedVersion,
): Int {
    if (a.major != b.major) return a.major.compareTo(b.major)
    if (a.minor != b.minor) return a.minor.compareTo(b.minor)
    if (a.release != b.release) return a.release.compareTo(b.release)
    return a.hotfix.compareTo(b.hotfix)
}

/**
 * True when [remoteVersionSemver] is strictly newer than [localVersionBuild].
 * Installed app: 5 segments (major.minor.release.hotfix.build).
 * Remote manifest: major.minor.release with an optional hotfix segment.
 */
fun isRemoteVersionNewer(
    localVersionBuild: String,
    remoteVersionSemver: String,
): Boolean {
    val localParts = localVersionBuild.trim().split('.')
    val local = parseVersionSegments(
        localVersionBuild,
        fourthSegmentIsHotfix = localParts.size >= 5,
    ) ?: return false
    val remote = parseVersionSegments(remoteVersionSemver)
        ?: return false
    return compareVersions(remote, local) > 0
}
