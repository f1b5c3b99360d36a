/*
 * Copies a string to the system clipboard through AWT, returning false instead of throwing if any
 * step fails.
 */
package com.garvimex.platform

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

fun copyTextToClipboard(text: String): Boolean = runCatching {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    val selection = StringSelection(text)
    clipboard.setContents(selection, null)
    true
}.getOrDefault(false)
