package com.garvimex

/**
 * Private to this file; equality compares title and description.
 */
private data class SidebarSection(val title: String, val description: String)
