/*
 * Renders the chart screen's empty state and routes the chart's layout placement callbacks into
 * shared state. The composable stacks a title, a hint, an optional catalog count and a button that
 * calls openSessionPicker with the retained navigation state, the gateway and the sessions state.
 * The three coordinate handlers all delegate to setChartLayoutCoords and write one MutableState of
 * LayoutCoordinates, the same kind of holder exportChart reads when it captures the chart.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.SessionInfo
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton

    /**
     * The ColumnScope receiver lets the caller place this body inside its own Column. It keeps no
     * state of its own, and its only action goes through chartRetained, manager and the sessions
     * state.
     */
    @Composable
    internal fun ColumnScope.ChartsScreenEmptyBody(
        isDark: Boolean,
        chartCatalogNoMeasurementsTitle: String,
        chartCatalogNoMeasurementsHint: String,
        catalogSize: Int,
        chartRetained: ChartNavigationRetained,
        availableSessionsDelegate: State<List<SessionInfo>>,
        manager: DeviceGateway,
    ) {
        // Adds 8 dp of side padding and 12 dp gaps between children, and centres each child
        // horizontally.
        Column(modifier = Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = chartCatalogNoMeasurementsTitle, color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(text = chartCatalogNoMeasurementsHint, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
            // A zero count hides the catalog line, leaving just the title, hint and button.
            if (catalogSize > 0) {
                // The format key receives catalogSize. For example, 5 becomes the count shown in
                // the localized catalog line.
                var catalogText = t(TrKey.CHART_IN_CATALOG_FMT, catalogSize)
                Text(text = catalogText, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            }
            // The label is resolved through t during composition, so it follows the current
            // language on each recomposition.
            var buttonText = t(TrKey.CHART_SELECT_AND_LOAD)
            // The button goes through the same picker request as other entry points, so it shares
            // the fetch-once-if-empty rule.
            PrimaryButton(buttonText, { openSessionPicker(chartRetained, manager, availableSessionsDelegate) })
        }
    }

    // All three placement handlers write to the same state, so whichever layout is placed last
    // sets the stored coordinates.
    internal fun scrollableChartCoords(chartLayoutCoordsDelegate: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
        setChartLayoutCoords(chartLayoutCoordsDelegate, coordinates)
    }

    /**
     * Performs the same write as scrollableChartCoords, so the split layout's placement also
     * replaces whatever coordinates are stored.
     */
    internal fun splitChartCoords(chartLayoutCoordsDelegate: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
        setChartLayoutCoords(chartLayoutCoordsDelegate, coordinates)
    }

    /**
     * Performs the same write for the single-chart layout, with no check of which layout mode is
     * active.
     */
    internal fun singleChartCoords(chartLayoutCoordsDelegate: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
        setChartLayoutCoords(chartLayoutCoordsDelegate, coordinates)
    }
