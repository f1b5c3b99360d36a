package com.garvimex.data

/**
 * Сводка для таблицы по объединению всех её сессий.
 * Диапазоны каналов считаются по измерениям каждой сессии.
 */
data class TableSessionsAggregateStats(
    val totalMeasures: Long,
    val periodLabel: String,
    val startText: String,
    val endText: String,
    val channelRanges: List<ChannelAggRange>,
)
