/*
 * Turns each export interval preset into a localized label by looking up its translation key with
 * t.
 */
package com.garvimex.online.ui.export

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.garvimex.TrKey
import com.garvimex.t

@Composable
@ReadOnlyComposable
fun OnlineExportIntervalPreset.label(): String = when (this) {
    // The whole-buffer and custom presets reuse the report-period keys, while only the hour
    // windows have keys specific to online export.
    OnlineExportIntervalPreset.WHOLE_BUFFER -> t(TrKey.REPORT_PERIOD_WHOLE)
    OnlineExportIntervalPreset.LAST_1H -> t(TrKey.ONLINE_EXPORT_INTERVAL_LAST_1H)
    OnlineExportIntervalPreset.LAST_3H -> t(TrKey.ONLINE_EXPORT_INTERVAL_LAST_3H)
    OnlineExportIntervalPreset.LAST_6H -> t(TrKey.ONLINE_EXPORT_INTERVAL_LAST_6H)
    OnlineExportIntervalPreset.CUSTOM -> t(TrKey.REPORT_PERIOD_CUSTOM)
}
