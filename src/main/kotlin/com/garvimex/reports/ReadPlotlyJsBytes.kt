/*
 * Loads the bundled minified Plotly script as raw bytes from generated resources.
 */
package com.garvimex.reports

import norvonix.common.generated.resources.Res

internal suspend fun readPlotlyJsBytes(): ByteArray =
    Res.readBytes("files/plotly-2.35.2.min.js")
