/*
 * A single hash-chained audit record whose checksum covers its own fields plus the checksum of the
 * entry before it.
 */
package com.garvimex.audit

import java.time.Instant

data class AuditEntry(
    val id: Long,
    val timestamp: Instant,
    val action: AuditAction,
    val detail: String,
    val operator: String = "operator",
    val checksum: String,
    val integrityOk: Boolean = true,
)
