package com.garvimex.reports

/** Точка для HTML+Plotly: по существу `{ x, y }`, позиция с разрывом 0.5 между сессиями. */
data class ReportPlotlyPoint(val x: Double, val y: Double?)
