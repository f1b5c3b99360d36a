package com.garvimex.reports

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType

/** Пары «индекс канала прибора» + канал — только выбранные для отчёта колонки; T_bmp не входит. */
internal fun reportVisibleChannelPairs(
    deviceType: DeviceType,
    selectedChannelIndexes: Set<Int>? = null,
): List<Pair<Int, DeviceChannel>> =
    deviceType.channels.mapIndexed { idx, ch -> idx to ch }
        .filterNot { (_, ch) -> ch.chName.equals("T_bmp", ignoreCase = true) }
        .filter { (idx, _) -> selectedChannelIndexes.isNullOrEmpty() || idx in selectedChannelIndexes }
