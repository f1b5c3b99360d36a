package com.garvimex.reports

import com.garvimex.device.DeviceChannel

data class ChannelStats(
    val channel: DeviceChannel,
    val count: Int,
    val min: Double,
    val max: Double,
    val mean: Double,
    val stdDev: Double,
    val mkt: Double?,
    val violationsLo: Int,
    val violationsHi: Int,
    val violationTimeLo: Long,   // секунд ниже нижней границы
    val violationTimeHi: Long,   // секунд выше верхней границы
    val periodSec: Int,
) {
    val hasViolations: Boolean get() = violationsLo + violationsHi > 0
    val totalViolationsSec: Long get() = violationTimeLo + violationTimeHi
    /** Процент времени за пределами границ от `count * periodSec` */
    val violationPercent: Double get() = if (count == 0) 0.0 else
        totalViolationsSec.toDouble() / (count * periodSec) * 100

    /** Форматирует длительность в секундах в читаемый вид */
    fun formatDuration(seconds: Long): String {
        // Example: 90061 s is 1 day, 1 h, 1 min and 1 s, shown as "1 д 01:01:01".
        val days = seconds / 86400
        val h = (seconds % 86400) / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        // Under one day the day part is dropped, so 3661 becomes "01:01:01".
        return if (days > 0) "%d д %02d:%02d:%02d".format(days, h, m, s)
               else "%02d:%02d:%02d".format(h, m, s)
    }
}
