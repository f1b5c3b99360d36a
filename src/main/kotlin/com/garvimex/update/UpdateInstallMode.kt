/*
 * Lists two ways an update can be installed, with no behaviour attached.
 */
package com.garvimex.update

internal enum class UpdateInstallMode {
    InPlace,
    BrowserOnly,
}
