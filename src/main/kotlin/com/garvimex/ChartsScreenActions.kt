/*
 * Plain, non-composable helpers called from the charts screen's click, toggle and layout
 * callbacks. Each one writes into ChartNavigationRetained or DisplayUnitsPrefs.
 * syncCatalogSessionSelection also asks the device instrument for session data.
 */
package com.garvimex

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.DeviceGateway
import com.garvimex.hid.deviceops.DeviceInstrumentFacade

internal fun syncCatalogSessionSelection(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    catalogIdx: Int,
) {
    // The selection is narrowed to this one catalog index before the chart-series fetch is
    // requested for that same single index.
    chartRetained.syncSelectedSessionIndexesForLoad(setOf(catalogIdx))
    manager.instrument.getSessions(
        withData = true,
        selectedSessionIndexes = setOf(catalogIdx),
    )
}

/**
 * Unlike syncCatalogSessionSelection, this only records the selection in chartRetained and
 * requests no data.
 */
internal fun syncSessionIndexSelection(
    chartRetained: ChartNavigationRetained,
    indices: Set<Int>,
) {
    chartRetained.syncSelectedSessionIndexesForLoad(indices)
}

/**
 * This does exactly what setSplitSyncWheelFromMenu does. The inline toolbar uses this one and the
 * popup uses the other.
 */
internal fun setSplitSyncWheelFromToggle(
    chartRetained: ChartNavigationRetained,
    enabled: Boolean,
) {
    chartRetained.splitSyncWheel = enabled
}

internal fun updateChartsFilterMenuOffset(
    chartRetained: ChartNavigationRetained,
    density: Density,
    coords: LayoutCoordinates,
) {
    // h is the anchor's height in pixels, since LayoutCoordinates.size is an IntSize.
    val h = coords.size.height
    // The menu's Y offset sits 4dp below the anchor's bottom edge, converted to whole pixels. For
    // example, a 120px-tall anchor at density 2.0 gives 120 + 8 = 128.
    chartRetained.chartsFilterMenuY = h + with(density) { 4.dp.roundToPx() }
}

internal fun setSplitSyncWheelFromMenu(
    chartRetained: ChartNavigationRetained,
    enabled: Boolean,
) {
    chartRetained.splitSyncWheel = enabled
}

internal fun setChartShowAh(enabled: Boolean) {
    DisplayUnitsPrefs.setChartDerivedAhVisible(enabled)
}

internal fun setChartShowDew(enabled: Boolean) {
    DisplayUnitsPrefs.setChartDerivedDewPointVisible(enabled)
}
