package com.garvimex

/**
 * Equality compares title and description.
 */
internal data class SidebarSection(val title: String, val description: String)
