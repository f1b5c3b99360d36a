package com.garvimex.reports

/**
 * Report summary: one channelStats entry per channel, in channel order.
 */
data class ReportStatistics(
    val channelStats: List<ChannelStats>,
    val totalRows: Int,
    val periodSec: Int,
    val deviceTypeTitle: String,
    val serialNumber: String,
    val deviceName: String,
    val hasHazard: Boolean
)
