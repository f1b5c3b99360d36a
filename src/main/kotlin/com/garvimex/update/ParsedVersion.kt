/*
 * Holds a four-part version number; hotfix defaults to 0 when omitted, and equality compares all
 * four fields.
 */
package com.garvimex.update

data class ParsedVersion(
    val major: Int,
    val minor: Int,
    val release: Int,
    val hotfix: Int = 0,
)
