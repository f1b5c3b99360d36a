/*
 * Turns a raw temperature and humidity pair into °C and %RH. decode checks that it got two values
 * and hands them to convertRHT, which DeviceAdjustWS also calls. The sensor type picks one of two
 * formula sets, and both clamp humidity to 0.1–99.9 but leave temperature unbounded.
 */
package com.garvimex.device.adjust

import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType

/**
 * Humidity and temperature sensor (RHT) inherits calibration from [DeviceAdjustNone].
 */
class DeviceAdjustRHT(
    deviceType: DeviceType,
    bytes: ByteArray,
    val sensorType: DeviceFlags.SensorType
) : DeviceAdjustNone(deviceType, bytes) {

    override fun decode(measure: IntArray): DoubleArray {
        require(measure.size == 2) { "RHT expects 2 channels, got ${measure.size}" }
        return convertRHT(measure[0], measure[1], sensorType)
    }

    companion object {
        /** Converts raw temperature and humidity readings to °C and %RH, depending on the sensor type. */
        fun convertRHT(tRaw: Int, hRaw: Int, sensorType: DeviceFlags.SensorType): DoubleArray {
            val t: Double
            val h: Double
            if (sensorType == DeviceFlags.SensorType.SHT21_SI7021_HTU21) {
                // For example, 32768 counts give 41.01 °C here, and hRaw 32768 gives 56.5 %RH.
                t = 175.72 * tRaw / 65536.0 - 46.85
                h = (125.0 * hRaw / 65536.0 - 6.0).coerceIn(0.1, 99.9)
            } else {
                // 0.01 °C per count, so tRaw 6510 gives 25.0 °C, where the compensation on the
                // next lines adds nothing.
                val tc = -40.1 + 0.01 * tRaw
                var hc = -2.0468 + 0.0367 * hRaw + -0.0000015955 * hRaw * hRaw
                hc += (tc - 25.0) * (0.01 + 0.00008 * hRaw)
                t = tc
                h = hc.coerceIn(0.1, 99.9)
            }
            return doubleArrayOf(t, h)
        }
    }
}
