package com.garvimex.ui.chart

import com.garvimex.device.data.SessionInfo

/** Строка каталога сессий с индексом в полном каталоге и позицией в [loadedSessions]. */
internal data class ChartSessionCatalogRow(
    val catalogIndex: Int,
    val session: SessionInfo,
    val localIndex: Int,
    val hasMeasurements: Boolean,
)
