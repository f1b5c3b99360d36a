/*
 * Provides a non-negative modulo and builds a synthetic session starting at address 0 whose size
 * is capped so it never wraps past the end of device memory.
 */
@file:JvmName("SessionInfoKt")

package com.garvimex.device.data

import com.garvimex.device.DeviceType

internal fun Long.posMod(n: Long): Long {
    val r = this % n
    // Gives a remainder in 0 until n, e.g. -3 with 10 gives 7; n of zero throws
    // ArithmeticException.
    return if (r < 0L) r + n else r
}

/**
 * Синтетическая сессия для онлайн-графика без чтения с устройства.
 * [recordPeriodSec] — период между соседними сохранёнными измерениями (с).
 */
fun syntheticSessionForOnlineChart(
    deviceType: DeviceType,
    recordPeriodSec: Int,
    startTimeDeviceEpoch: Long,
    measureCount: Int,
): SessionInfo {
    require(measureCount >= 2)
    val chNum = deviceType.channelsNumber.coerceAtLeast(1)
    val measureSize = (2 * chNum).toLong().coerceAtLeast(1L)
    val mem = deviceType.memorySize.coerceAtLeast(measureSize * 2 + 2)
    // Keeps the end address below memory so SessionInfo sees one range; memory 1000 and 8-byte
    // measures allow 124, ending at address 991.
    val maxMeasures = ((mem - 1) / measureSize).toInt().coerceAtLeast(2)
    val effective = measureCount.coerceAtMost(maxMeasures).coerceAtLeast(2)
    val dataBytes = effective.toLong() * measureSize
    val beginAddr = 0L
    val endAddr = beginAddr + dataBytes - 1L
    return SessionInfo(
        beginAddress = beginAddr,
        endAddress = endAddr,
        startTime = startTimeDeviceEpoch,
        deviceType = deviceType,
        recordPeriod = recordPeriodSec.coerceAtLeast(1),
    )
}
