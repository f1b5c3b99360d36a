/*
 * Uses the JVM user.name property as the operator, or "operator" when it is missing or blank.
 */
package com.garvimex.audit

fun defaultAuditOperator(): String =
    System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: "operator"
