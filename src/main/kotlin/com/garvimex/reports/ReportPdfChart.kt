package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.isChannelNA

/** Разрыв графика: нечисловое/бесконечное значение или спецкод «нет данных» канала ([isChannelNA]). */
internal fun isReportPdfChartGapValue(
    v: Double,
    deviceType: DeviceType?,
): Boolean {
    if (!v.isFinite()) return true
    // Without a device type, only non-finite values count as gaps.
    return deviceType?.let { isChannelNA(v, it) } == true
}

/** X-координаты смены сеанса: середина между соседними точками разных сеансов. */
internal fun reportPdfSessionBoundaryX(
    rows: List<DataRow>,
    xAt: (Int) -> Float,
): FloatArray {
    if (rows.size < 2) return FloatArray(0)
    val out = ArrayList<Float>(4)
    for (i in 1 until rows.size) {
        if (rows[i].sessionNo != rows[i - 1].sessionNo) {
            // Points at x 10 and 20 in sessions 1 and 2 give a boundary at 15.
            out.add((xAt(i - 1) + xAt(i)) / 2f)
        }
    }
    return out.toFloatArray()
}
