/*
 * Gives code in package com.garvimex unqualified access to the report export dialog, the online
 * filter popup content and the report opener. Each one is a function of the same name that
 * forwards every argument unchanged to its counterpart in com.garvimex.online.ui.export and
 * returns that function's result. No state, checks or logic are added here.
 */
package com.garvimex

import androidx.compose.runtime.Composable
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import java.io.File

/**
 * All eleven parameters are required and passed by name. The three channel lists are handed over
 * as they are, with no check that their sizes match.
 */
@Composable
fun OnlineReportExportDialog(
    visible: Boolean,
    isDark: Boolean,
    reportData: DeviceData,
    device: Device?,
    channelLabels: List<Pair<String, String>>,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
    defaultTimeFrom: String,
    defaultTimeTo: String,
    onDismiss: () -> Unit,
    onExported: (String) -> Unit,
) = com.garvimex.online.ui.export.OnlineReportExportDialog(
    visible = visible,
    isDark = isDark,
    reportData = reportData,
    device = device,
    channelLabels = channelLabels,
    channelFilters = channelFilters,
    channelSelected = channelSelected,
    defaultTimeFrom = defaultTimeFrom,
    defaultTimeTo = defaultTimeTo,
    onDismiss = onDismiss,
    onExported = onExported,
)

/**
 * The defaults declared here for prependSection and dewPointInfo are always passed explicitly, so
 * they override any defaults the target declares. The same MutableList instance is forwarded, so
 * changes the target makes to channelFilters show up in the caller's list.
 */
@Composable
fun OnlineFilterPopupContent(
    isDark: Boolean,
    prependSection: (@Composable () -> Unit)? = null,
    showSplitChartLayoutSection: Boolean,
    splitScrollable: Boolean,
    onSplitScrollableChange: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    dewPointInfo: String? = "",
    showDerivedAh: Boolean,
    onShowDerivedAhChange: (Boolean) -> Unit,
    showDerivedDewPoint: Boolean,
    onShowDerivedDewPointChange: (Boolean) -> Unit,
    hideLiveTiles: Boolean,
    onHideLiveTilesChange: (Boolean) -> Unit,
    hideTable: Boolean,
    onHideTableChange: (Boolean) -> Unit,
    hideCharts: Boolean,
    onHideChartsChange: (Boolean) -> Unit,
    channelLabels: List<Pair<String, String>>,
    channelFilters: MutableList<ChannelFilter>,
) = com.garvimex.online.ui.export.OnlineFilterPopupContent(
    isDark = isDark,
    prependSection = prependSection,
    showSplitChartLayoutSection = showSplitChartLayoutSection,
    splitScrollable = splitScrollable,
    onSplitScrollableChange = onSplitScrollableChange,
    canShowDerivedHygro = canShowDerivedHygro,
    dewPointInfo = dewPointInfo,
    showDerivedAh = showDerivedAh,
    onShowDerivedAhChange = onShowDerivedAhChange,
    showDerivedDewPoint = showDerivedDewPoint,
    onShowDerivedDewPointChange = onShowDerivedDewPointChange,
    hideLiveTiles = hideLiveTiles,
    onHideLiveTilesChange = onHideLiveTilesChange,
    hideTable = hideTable,
    onHideTableChange = onHideTableChange,
    hideCharts = hideCharts,
    onHideChartsChange = onHideChartsChange,
    channelLabels = channelLabels,
    channelFilters = channelFilters,
)

/**
 * The return type is inferred from the delegate, so it follows any change to that function's
 * result type.
 */
fun tryOpenExportedReport(file: File) = com.garvimex.online.ui.export.tryOpenExportedReport(file)
