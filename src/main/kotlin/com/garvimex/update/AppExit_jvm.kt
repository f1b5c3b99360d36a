/*
 * Keeps one optional exit callback that exitApplicationForUpdate invokes; until
 * setAppExitForUpdateHandler stores a handler, the call does nothing, and a later registration
 * replaces the earlier one.
 */
package com.garvimex.update

var appExitForUpdateHandler: (() -> Unit)? = null

fun exitApplicationForUpdate() {
    appExitForUpdateHandler?.invoke()
}

@JvmName("setExitForUpdateHandler") fun setAppExitForUpdateHandler(handler: () -> Unit) { appExitForUpdateHandler = handler }
