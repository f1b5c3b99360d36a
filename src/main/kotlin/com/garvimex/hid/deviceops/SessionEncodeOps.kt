/*
 * Encodes one session's measures from a snapshot into ECL raw records, returning an empty array
 * whenever there is nothing to encode.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.EclPhysicalToRawEncoder

/**
 * Сборка бинарного payload сессии: замеры сессии из [DeviceData] кодируются в raw-записи ECL (см. [com.garvimex.reports.EclPhysicalToRawEncoder]).
 */
object SessionEncodeOps {

    fun encodeSessionPayload(
        device: Device,
        snapshot: DeviceData?,
        session: SessionInfo,
    ): ByteArray {
        val snap = snapshot ?: return ByteArray(0)
        // If the hash lookup misses, this falls back to a linear scan by equality.
        val measuresList = snap.data[session]
            ?: snap.data.entries.firstOrNull { it.key == session }?.value
            ?: return ByteArray(0)
        if (measuresList.isEmpty()) return ByteArray(0)
        val arrLen = measuresList.minOfOrNull { it.size } ?: 0
        // Capped by the shortest array, for example measuresCount 10 with arrays of length 12 and
        // 7 gives 7.
        val mCount = minOf(session.measuresCount.toInt(), arrLen).coerceAtLeast(0)
        if (mCount == 0) return ByteArray(0)
        return EclPhysicalToRawEncoder.encodeSessionPayload(device, measuresList, mCount)
    }
}
