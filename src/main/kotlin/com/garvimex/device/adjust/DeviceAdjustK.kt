/*
 * Converts a two-channel type K thermocouple reading into hot and cold junction temperatures using
 * a 30-byte calibration block. The cold channel goes through a Pt1000 table and a calibration
 * offset; that temperature becomes an EMF added to the measured voltage, and the sum is converted
 * back into the hot temperature, which calibration then scales and offsets. The cold value must be
 * ready first because the hot conversion depends on it.
 */
package com.garvimex.device.adjust

import com.garvimex.device.DeviceType
import kotlin.math.exp
import kotlin.math.pow

private const val A0: Double = -0.017600413686
private const val A1: Double = 0.038921204975
private const val A2: Double = 1.8558770032E-5
private const val A3: Double = -9.9457592874E-8
private const val A4: Double = 3.1840945719E-10
private const val A5: Double = -5.6072844889E-13
private const val A6: Double = 5.6075059059E-16
private const val A7: Double = -3.2020720003E-19
private const val A8: Double = 9.7151147152E-23
private const val A9: Double = -1.2104721275E-26

private const val B0: Double = 0.0
private const val B1: Double = 0.039450128025
private const val B2: Double = 2.3622373598E-5
private const val B3: Double = -3.2858906784E-7
private const val B4: Double = -4.9904828777E-9
private const val B5: Double = -6.7509059173E-11
private const val B6: Double = -5.7410327428E-13
private const val B7: Double = -3.1088872894E-15
private const val B8: Double = -1.0451609365E-17
private const val B9: Double = -1.9889266878E-20
private const val B10: Double = -1.6322697486E-23

private const val C0: Double = 0.1185976
private const val C1: Double = -0.0001183432
private const val C2: Double = 126.9686

// Пересчёт сопротивления Pt1000 в температуру
private const val LG2_Pt1000_Lo: Int = 32916
private const val LG2_Pt1000_Hi: Int = 52372
private const val LG2_Pt1000_TOS: Long = -18000
/**
 * Points are spaced LG2_Pt1000_Scale raw units apart starting at LG2_Pt1000_Lo, so the last entry
 * falls exactly on LG2_Pt1000_Hi: 32916 + 19 × 1024 = 52372.
 */
private val LG2_Pt1000_Tab: IntArray = intArrayOf(
    0, 2586, 5177, 7774, 10377, 12984, 15597, 18215, 20838, 23466,
    26099, 28738, 31381, 34030, 36684, 39344, 42009, 44679, 47354, 50035,
) // 20 точек
private const val LG2_Pt1000_Scale: Int = 1024

class DeviceAdjustK(deviceType: DeviceType, bytes: ByteArray) : DeviceAdjustNone(deviceType, bytes) {

    val size: Int
    val type: UByte
    val password: Int
    val data: List<Float>
    val crc: Int

    /**
     * After the size byte come one type byte, a u16 password, six little-endian floats and a u16
     * crc, 1 + 1 + 2 + 24 + 2 = 30 bytes, so the length check keeps every read inside the buffer.
     */
    init {
        require(deviceType == DeviceType.ECLERK_M_K)
        require(bytes.size >= 30)

        size = byteBuffer.get().toInt() and 0xff
        require(size == 30) { "Incorrect data for adjust" }

        type = byteBuffer.get().toUByte()
        password = byteBuffer.short.toInt() and 0xffff
        data = List(6) { byteBuffer.float }
        crc = byteBuffer.short.toInt() and 0xffff
    }

    override fun decode(measure: IntArray): DoubleArray {
        require(measure.size == deviceType.channelsNumber)

        // Channel 1 is the cold junction and channel 0 the hot one, while the result is ordered
        // hot, then cold.
        val valueCold = decodeCold(measure[1])
        val calibrateCold = calibrateCold(valueCold)
        val decodeHot = decodeHot(measure[0], calibrateCold)
        val calibrateHot = calibrateHot(decodeHot)

        return doubleArrayOf(calibrateHot, calibrateCold)
    }

    /**
     * Температура холодного спая с калибровочной поправкой для сырого значения u16
     */
    fun legacyColdAfterCalibrateTx(rawColdU16: Int): Double =
        decodeCold(rawColdU16 and 0xffff) + data[2]

    private fun calibrateCold(value: Double): Double = value + data[2]

    private fun decodeCold(value: Int): Double {
        // The raw code is scaled by 1875/2048 in integer arithmetic, which truncates, and the
        // table result is divided by 100.
        return convert_LG2_Pt1000_R2T(1875 * value / 2048) / 100.0
    }

    /**
     * Computes ((value + data[0]) × data[1] + data[4]) × data[5]; with data[0] = data[4] = 0 and
     * data[1] = data[5] = 1 the value passes through unchanged.
     */
    private fun calibrateHot(value: Double): Double {
        val v0 = value + data[0]
        val k1 = v0 * data[1]
        val t0 = k1 + data[4]
        val t1 = t0 * data[5]
        return t1
    }

    private fun decodeHot(value: Int, tcj: Double): Double {
        // Only the low 16 bits count and are read as signed, at 512 counts per millivolt: 0xFE00
        // gives −512 and so −1.0.
        val vhj = value.toShort() / 512.0
        val vcj = convert_LG2_TCK_T2E(tcj)
        val ttc = convert_LG2_TCK_E2T(vhj + vcj)

        return ttc
    }

    companion object {
        // Табличный пересчёт с линейной интерполяцией
        private fun convert_LG2_Pt1000_R2T(value: Int): Float {
            // Out-of-range codes are clamped, so the lookup never leaves the table: at
            // LG2_Pt1000_Lo the result is (0 − 18000) / 4 = −4500, which decodeCold turns into
            // −45.0.
            val raw = if (value < LG2_Pt1000_Lo) {
                LG2_Pt1000_Lo
            } else if (value > LG2_Pt1000_Hi) {
                LG2_Pt1000_Hi
            } else {
                value
            }
            // Расчет по таблице
            val delta = raw - LG2_Pt1000_Lo
            val k : Int = delta / LG2_Pt1000_Scale
            val part = delta % LG2_Pt1000_Scale // 10bits
            // At the upper clamp delta is 19456, k is 19 (the last index) and part is 0, so this
            // guard keeps k + 1 inside the table: (50035 − 18000) / 4 = 8008.75, or 80.0875 after
            // decodeCold.
            val interpolatedValue : Int = if (k + 1 < LG2_Pt1000_Tab.size) {
                part * (LG2_Pt1000_Tab[k + 1] - LG2_Pt1000_Tab[k]) / LG2_Pt1000_Scale
            } else 0
            val iy : Int = LG2_Pt1000_Tab[k]
            val res : Int = iy + interpolatedValue
            return (res + LG2_Pt1000_TOS) / 4F
        }

        // Термопара типа K: температура → ЭДС
        private fun convert_LG2_TCK_T2E(value: Double): Double {
            // Выделить память
            val array =
                if (value < 0) {
                    // Negative temperatures use the eleven B coefficients, while zero and above
                    // use the ten A coefficients plus the exponential term.
                    doubleArrayOf(
                        B0,
                        B1,
                        B2,
                        B3,
                        B4,
                        B5,
                        B6,
                        B7,
                        B8,
                        B9,
                        B10
                    )
                } else {
                    doubleArrayOf(
                        A0,
                        A1,
                        A2,
                        A3,
                        A4,
                        A5,
                        A6,
                        A7,
                        A8,
                        A9
                    )
                }

            // Расчёт
            val tDelta = (value - C2)
            val coldJunction = if (value < 0) 0.0 else C0 * exp(C1 * tDelta * tDelta)

            var result: Double = coldJunction
            for (j in array.indices) {
                result += array[j] * value.pow(j)
            }
            return result
        }

        // Термопара типа K: ЭДС → температура
        // Возвращает температуру в °C по трём диапазонам полиномов
        private fun convert_LG2_TCK_E2T(value: Double): Double {
            // Выделить память
            val list = arrayOf(
                doubleArrayOf(0.0, 25.173462, -1.1662878, -1.0833638, -.89773540, -.37342377, -8.6632643E-2, -1.0450598E-2, -5.1920577E-4, 0.0),  // DegC/mV^(0..9) below 0 mV
                doubleArrayOf(0.0, 25.08355, 7.860106E-2, -0.2503131, 8.315270E-2, -1.2280340E-2, 9.8040360E-4, -4.4130300E-5, 1.0577340E-6, -1.052755E-8),  // DegC/mV^(0..9) for 0 to 20.644 mV
                doubleArrayOf(-131.8058, 48.30222, -1.646031, 5.464731E-2, -9.650715E-4, 8.802193E-6, -3.110810E-8, 0.0, 0.0, 0.0) // DegC/mV^(0..9) from 20.644 mV
            )
            // The split points are 0 mV and 20.644 mV. Each row holds ten coefficients for powers
            // 0 to 9, padded with zeros. For example, 1.0 mV uses the middle row, and its
            // coefficients sum to about 24.98.
            val array = if (value < 0) {
                list[0]
            } else if (value < 20.644) {
                list[1]
            } else {
                list[2]
            }
            // Индекс с которого начинать считать
            val zeroExcl = if(value == 0.0) 1 else 0

            // Расчёт
            var result = 0.0
            for (j in zeroExcl..array.lastIndex)
                result += value.pow(j) * array[j]
            // Вернет в Cels
            return result
        }

    }

}
