package com.garvimex.data

/** Диапазон значений канала по объединению всех сессий таблицы. */
data class ChannelAggRange(
    val chName: String,
    val minMaxText: String,
    val isTemp: Boolean,
)
