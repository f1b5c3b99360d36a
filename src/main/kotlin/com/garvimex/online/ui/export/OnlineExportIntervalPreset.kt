/*
 * Enumerates the interval choices for online export, from fixed recent windows to a custom range.
 */
package com.garvimex.online.ui.export

enum class OnlineExportIntervalPreset {
    WHOLE_BUFFER,
    LAST_1H,
    LAST_3H,
    LAST_6H,
    CUSTOM,
}
