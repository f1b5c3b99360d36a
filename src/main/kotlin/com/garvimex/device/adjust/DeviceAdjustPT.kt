/*
 * Converts two raw channel readings into °C through a PT1000 resistance model, then corrects each
 * channel with coefficients read from the device's byte block. The constructor checks the type and
 * length, and the properties then read the block in order from the inherited byteBuffer. decode
 * clamps each raw count, scales it to ohms, turns it into a temperature with rconv2 and runs it
 * through calibrationMap, the same lambdas that both calibrate overloads use.
 */
package com.garvimex.device.adjust

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Conversion 2PT — raw two-channel PT1000 → ºC, followed by per-channel calibration.
 */
class DeviceAdjustPT(
    deviceType: DeviceType,
    bytes: ByteArray
) : DeviceAdjustNone(deviceType, bytes) {

    init {
        require(deviceType == DEVICE_TYPE)
        require(bytes.size >= 38)
    }

    /**
     * These properties read byteBuffer in declaration order, so moving one shifts every later
     * value: 1+1+2+16+16+2 = 38 bytes, matching the length check.
     */
    val size: Int = byteBuffer.get().toUByte().toInt()
    val type: UByte = byteBuffer.get().toUByte()
    val password: Int = byteBuffer.short.toUShort().toInt()

    val data: List<Float> = List(4) { byteBuffer.float }
    val udata: List<Float> = List(4) { byteBuffer.float }
    val crc: Int = byteBuffer.short.toUShort().toInt()

    val calibrationMap: Map<DeviceChannel, (Float) -> Float>

    init {
        // Each lambda applies two offset-then-gain stages: channel 0 uses data[0..1] then
        // udata[0..1], and channel 1 uses data[2..3] then udata[2..3].
        calibrationMap = mapOf(
            DEVICE_TYPE.channels[0] to { value: Float ->
                val factory = (value + data[0]) * data[1]
                (factory + udata[0]) * udata[1]
            },
            DEVICE_TYPE.channels[1] to { value: Float ->
                val factory = (value + data[2]) * data[3]
                (factory + udata[2]) * udata[3]
            }
        )
    }

    override fun decode(measure: IntArray): DoubleArray {
        require(measure.size == 2) { "2PT expects 2 channels" }
        return DoubleArray(2) { ch ->
            val temp = tcCalc(measure[ch]).toFloat()
            calibrationMap[DEVICE_TYPE.channels[ch]]!!(temp).toDouble()
        }
    }

    override fun calibrate(value: Float, channel: DeviceChannel): Float =
        calibrationMap[channel]!!(value)

    override fun calibrate(measures: List<Float>): List<Float> =
        deviceType.channels.mapIndexed { idx, ch -> calibrationMap[ch]!!(measures[idx]) }

    companion object {
        private val DEVICE_TYPE = DeviceType.ECLERK_M_2PT

        /**
         * Raw-to-temperature algorithm:
         * - clip to [2900, 29200]
         * - r = clipped * 41000 / 65536 / 10
         * - temp = rconv2(r)
         */
        fun tcCalc(nr: Int): Double {
            val nvalue = nr.coerceIn(2900, 29200)
            // The integer division truncates before /10.0, so 2900 gives 118900000/65536 = 1814,
            // which becomes 181.4 Ω.
            val r = nvalue.toLong() * 41000 / 65536 / 10.0
            return rconv2(r)
        }

        /**
         * R-to-temperature conversion for a PT1000 sensor.
         */
        fun rconv2(r: Double): Double {
            val tc = 0.0039083
            val rb = 1000.0
            val b = -0.000000577500
            val d = doubleArrayOf(255.819, 9.14550, -2.92363, 1.79090)

            // At 1000 Ω or more this solves r = rb(1 + tc·T + b·T²) for T, so r = 1000 gives 0.
            // Below that it sums a polynomial in (r/rb − 1).
            return if (r >= rb) {
                val discriminant = tc * rb * (tc * rb) - 4.0 * b * rb * (rb - r)
                if (discriminant < 0.0) 0.0
                else (-tc * rb + sqrt(discriminant)) / (2.0 * b * rb)
            } else {
                d.foldIndexed(0.0) { i, acc, coef ->
                    acc + coef * (r / rb - 1.0).pow(i + 1)
                }
            }
        }
    }
}
