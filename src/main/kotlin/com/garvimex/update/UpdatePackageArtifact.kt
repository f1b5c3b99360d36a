/*
 * A serializable download entry for one architecture; sizeBytes defaults to 0 when missing.
 */
package com.garvimex.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePackageArtifact(
    val arch: String,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long = 0L,
)
