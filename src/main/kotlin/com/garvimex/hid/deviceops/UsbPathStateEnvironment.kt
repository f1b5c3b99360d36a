/*
 * Callbacks through which UsbPathStateOps reads and writes the path list, the active path and the
 * per-path label hints.
 */
package com.garvimex.hid.deviceops

class UsbPathStateEnvironment(
    val setPaths: (List<String>) -> Unit,
    val setActivePath: (String?) -> Unit,
    val activePathFromService: () -> String?,
    val setHints: (Map<String, String>) -> Unit,
    val hints: () -> Map<String, String>,
)
