/*
 * Converts physical channel values back into the 16-bit raw words of a session body, written
 * little-endian. encodeSessionPayload gathers one value per channel for each sample and passes
 * that row to encodeRow. encodeRow picks the encoding by device type: closed-form inverse
 * formulas, fixed scaling, or a numeric search that inverts a calibration's decode. The numeric
 * searches are invertScalar (binary search plus a check of nearby codes), coarseMinError (a sparse
 * scan), invertNonMonotonic (a coarse scan, then a dense window) and argMinAbs (ternary narrowing
 * for RHT humidity). The object holds no state between calls.
 */
package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.device.adjust.DeviceAdjustP
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.device.adjust.DeviceAdjustRHT
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Обратное преобразование: физические значения каналов → 16-битные слова тела сессии (little-endian).
 *
 * Где есть калибровка, ищется ближайшее `raw` в [0..65535] через её `decode`. Для **RHT в режиме
 * SI7021/HTU21** используются обратные формулы; для остальных датчиков RH — поиск минимума ошибки.
 */
object EclPhysicalToRawEncoder {

    /**
     * Упаковать [measures] (по одному массиву на канал) в байты сессии.
     * @param measures [channels][samples]; недостающие отсчёты считаются 0.0
     * @param measuresCount число отсчётов (первые [measuresCount] столбцов)
     */
    fun encodeSessionPayload(
        device: Device,
        measures: List<DoubleArray>,
        measuresCount: Int
    ): ByteArray {
        // A count of zero or less returns an empty array before the channel count is checked, so a
        // wrong number of channels is not rejected in that case.
        if (measuresCount <= 0) return ByteArray(0)
        val ch = measures.size
        val expect = device.type.channelsNumber
        // When channelsNumber is 0, one identity-encoded channel is expected and each sample takes
        // 2 bytes, so 3 samples give 6 bytes.
        if (expect == 0) {
            require(ch == 1) { "ECLERK_M_MA / ECLERK_M_2MV: ожидается один массив канала, получено $ch" }
            val out = ByteArray(measuresCount * 2)
            val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until measuresCount) {
                // Samples past the end of the array are encoded as 0.0, which gives raw 0.
                val d = if (i in measures[0].indices) measures[0][i] else 0.0
                bb.putShort(identityRaw(d).toShort())
            }
            return out
        }
        require(ch == expect) { "measure channels=$ch, device.channels=$expect" }
        // Samples are interleaved by channel. For example, 10 samples on 4 channels give 10·4·2 =
        // 80 bytes.
        val out = ByteArray(measuresCount * ch * 2)
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        // One row buffer is reused for every sample. This works because encodeRow returns a new
        // IntArray and does not keep the row.
        val row = DoubleArray(ch)
        for (i in 0 until measuresCount) {
            for (c in 0 until ch) {
                row[c] = if (i in measures[c].indices) measures[c][i] else 0.0
            }
            for (p in encodeRow(device, row)) {
                // toShort keeps the low 16 bits, so raw values 32768..65535 become negative shorts
                // but are written as the same unsigned word.
                bb.putShort(p.toShort())
            }
        }
        return out
    }

    /**
     * Один отсчёт: [physical] по одному значению на канал.
     * Возвращает по одному 16-битному сырому слову на канал.
     */
    fun encodeRow(device: Device, physical: DoubleArray): IntArray {
        val expect = device.type.channelsNumber
        if (expect == 0) {
            require(physical.size == 1) { "physical.size=${physical.size}, ожидается 1 для MA/2MV" }
            return intArrayOf(identityRaw(physical[0]))
        }
        require(physical.size == expect && physical.size != 0) {
            "physical.size=${physical.size}, device.channels=$expect"
        }
        // For 2PT, K and P, if adjust is not the matching calibration class, the code falls back
        // to ×100 scaling of the first two channels.
        return when (device.type) {
            DeviceType.ECLERK_M_RHT -> encodeRht(device.flags.sensorType, physical[0], physical[1])
            DeviceType.ECLERK_M_WS  -> encodeWs(device.flags.sensorType, physical)
            DeviceType.ECLERK_M_T   -> intArrayOf(encodeThermometerM12(physical[0]))
            DeviceType.ECLERK_M_2PT -> (device.adjust as? DeviceAdjustPT)?.let { encode2pt(it, physical) }
                ?: intArrayOf(scaled100Raw(physical[0]), scaled100Raw(physical[1]))
            DeviceType.ECLERK_M_K   -> (device.adjust as? DeviceAdjustK)?.let { encodeK(it, physical) }
                ?: intArrayOf(scaled100Raw(physical[0]), scaled100Raw(physical[1]))
            DeviceType.ECLERK_M_P   -> (device.adjust as? DeviceAdjustP)?.let { encodeP(it, physical) }
                ?: intArrayOf(scaled100Raw(physical[0]), scaled100Raw(physical[1]))
            DeviceType.ECLERK_M_MA,
            DeviceType.ECLERK_M_2MV -> intArrayOf(identityRaw(physical[0]))
            else -> {
                // Generic-ветка: только по *количеству* каналов при ненулевом channelsNumber.
                IntArray(physical.size) { i -> scaled100Raw(physical[i]) }
            }
        }
    }

    /**
     * The value is rounded, then clamped: -3.2 gives 0 and 70000.4 gives 65535. roundToInt throws
     * IllegalArgumentException on NaN.
     */
    private fun identityRaw(v: Double): Int = v.roundToInt().coerceIn(0, 65535)

    /**
     * For example, 23.456 becomes 2345.6 and rounds to 2346. Any negative value clamps to 0.
     */
    private fun scaled100Raw(v: Double): Int = (v * 100.0).roundToInt().coerceIn(0, 65535)

    /** RHT: для SHT21/SI7021/HTU21 — обратные формулы; иначе T с шагом 0.01 °C, RH — поиск минимума ошибки. */
    private fun encodeRht(sensor: DeviceFlags.SensorType, t: Double, h: Double): IntArray {
        if (sensor == DeviceFlags.SensorType.SHT21_SI7021_HTU21) {
            // For example, t = 25 gives (71.85 / 175.72) · 65536 ≈ 26797.
            val tRaw = ((t + 46.85) / 175.72 * 65536.0).roundToInt().coerceIn(0, 0xFFFF)
            // inverse h = (125 * (hRaw/65536) - 6) → hRaw
            val hRaw = ((h + 6.0) / 125.0 * 65536.0).roundToInt().coerceIn(0, 0xFFFF)
            return intArrayOf(tRaw, hRaw)
        }
        // Temperature uses a step of 0.01 from an offset of 40.1, so 25 °C gives 6510 and anything
        // below -40.1 °C clamps to 0.
        val tRaw = ((t + 40.1) / 0.01).roundToInt().coerceIn(0, 0xFFFF)
        // Остальные датчики: ищем hRaw с минимальным |convert - h|.
        val hRaw = argMinAbs(0, 0xFFFF) { hr ->
            abs(DeviceAdjustRHT.convertRHT(tRaw, hr, sensor)[1] - h)
        }
        return intArrayOf(tRaw, hRaw)
    }

    /** WS: RHT, затем температура BMP (×100) и давление (×0.75006168270417 ×50). */
    private fun encodeWs(sensor: DeviceFlags.SensorType, physical: DoubleArray): IntArray {
        val rht = encodeRht(sensor, physical[0], physical[1])
        val tBmp = (physical[2] * 100.0).roundToInt().coerceIn(0, 0xFFFF)
        // For example, 1000 gives 1000 · 0.75006168270417 · 50 ≈ 37503.
        val pBmp = (physical[3] * 0.75006168270417 * 50.0).roundToInt().coerceIn(0, 0xFFFF)
        return intArrayOf(rht[0], rht[1], tBmp, pBmp)
    }

    /**
     * Термометр M12: T (°C) = tRaw * 0.0625, tRaw — signed 12 bit.
     */
    private fun encodeThermometerM12(t: Double): Int {
        // The clamp limits the range to -128..127.9375 °C. Masking to 12 bits stores the two's
        // complement, so -10.3 gives -165 and then 4096 - 165 = 3931.
        val signed = (t / 0.0625).roundToInt().coerceIn(-2048, 2047)
        return signed and 0xFFF
    }

    /**
     * 2PT: каждый канал обращается отдельно, второй АЦП при этом фиксирован на 14500.
     * [0] — T1, [1] — T2.
     */
    private fun encode2pt(adj: DeviceAdjustPT, physical: DoubleArray): IntArray {
        // Each channel is searched while the other ADC input is held at 14500, so the result for
        // one channel does not depend on the other target.
        val m0 = invertScalar({ adc -> adj.decode(intArrayOf(adc, 14500))[0] }, physical[0], 0, 65535)
        val m1 = invertScalar({ adc -> adj.decode(intArrayOf(14500, adc))[1] }, physical[1], 0, 65535)
        return intArrayOf(m0, m1)
    }

    /**
     * ECLERK_M_K: m1 обращается при m0 = 0.
     * m0 — при найденном m1; [decode] по m0 не монотонен, перебор min |decode − T0|.
     */
    private fun encodeK(adj: DeviceAdjustK, physical: DoubleArray): IntArray {
        // The order matters. m1 is found first with m0 = 0, and m0 is then searched using that m1.
        val m1 = invertScalar({ adc -> adj.decode(intArrayOf(0, adc))[1] }, physical[1], 0, 65535)
        val m0 = invertNonMonotonic({ adc ->
            adj.decode(intArrayOf(adc, m1))[0]
        }, physical[0], 0, 65535)
        return intArrayOf(m0, m1)
    }

    /**
     * ECLERK_M_P: m0 — raw DS18B20, m1 обращается при этом m0.
     */
    private fun encodeP(adj: DeviceAdjustP, physical: DoubleArray): IntArray {
        val m0 = encodeDs18b20RawTemperature(physical[0])
        // m1 is inverted only after m0 is fixed, because channel 1's decode takes m0 as input.
        val m1 = invertScalar({ adc -> adj.decode(intArrayOf(m0, adc))[1] }, physical[1], 0, 65535)
        return intArrayOf(m0, m1)
    }

    /** DS18B20: целая часть 0..127 °C в старшем байте, 4 дробных бита (1/16 °C) в битах 4..7; отрицательные — поиск по convertT2. */
    private fun encodeDs18b20RawTemperature(tempC: Double): Int {
        // Non-finite input and exactly 0.0 both encode to 0.
        if (!tempC.isFinite()) return 0
        if (tempC == 0.0) return 0
        // Negative temperatures are found by searching the whole 0..65535 range through convertT2.
        // Code 32768 reports +infinity, so it compares as larger than any target.
        if (tempC < 0.0) {
            return invertScalar(
                { adc ->
                    if (adc == 32768) Double.POSITIVE_INFINITY
                    else DeviceAdjustP.convertT2(adc)
                },
                tempC, 0, 65535
            )
        }
        // For example, 25.3 gives intPart 25 and frac round(0.3 / 0.0625) = 5, which packs to (25
        // << 8) | (5 << 4) = 6480.
        var intPart = floor(tempC).toInt().coerceIn(0, 127)
        var frac = ((tempC - intPart) / 0.0625).roundToInt()
        // A fraction that rounds up to 16 carries into the integer part. At 127 the carry is
        // capped, so 127.99 encodes as 127.0.
        if (frac >= 16) {
            intPart = (intPart + 1).coerceAtMost(127)
            frac = 0
        }
        if (frac < 0) frac = 0
        return (((intPart shl 8) or (frac shl 4))) and 0xFFFF
    }

    private fun invertScalar(
        decode: (Int) -> Double,
        target: Double,
        lo: Int,
        hi: Int
    ): Int {
        val dLo = decode(lo)
        val dHi = decode(hi)
        // If either endpoint or the target is not finite, the binary search cannot be used, so the
        // code scans coarsely instead.
        if (!dLo.isFinite() || !dHi.isFinite() || !target.isFinite()) return coarseMinError(decode, target, lo, hi)
        // The direction is taken from the two endpoints only, which assumes decode is monotonic
        // across [lo, hi].
        val increasing = dLo <= dHi
        return if (increasing) {
            var l = lo
            var r = hi
            while (l < r) {
                // The upper midpoint keeps the loop moving when l = m. The search ends on the
                // largest code whose value is still on the target's side.
                val m = (l + r + 1) ushr 1
                if (decode(m) <= target) l = m else r = m - 1
            }
            // The closest code may lie just past the crossing point, so the two codes on each side
            // of l are compared as well.
            bestAround(lo, hi, decode, target, l)
        } else {
            var l = lo
            var r = hi
            while (l < r) {
                val m = (l + r + 1) ushr 1
                if (decode(m) >= target) l = m else r = m - 1
            }
            bestAround(lo, hi, decode, target, l)
        }
    }

    /**
     * The scan checks lo, lo+256, … and then hi; for 0..65535 that is 257 points. If no decoded
     * value is finite, it returns lo.
     */
    private fun coarseMinError(decode: (Int) -> Double, target: Double, lo: Int, hi: Int): Int {
        var best = lo
        var bestE = Double.POSITIVE_INFINITY
        var x = lo
        while (x <= hi) {
            val t = decode(x)
            if (t.isFinite()) {
                val e = abs(t - target)
                if (e < bestE) {
                    bestE = e
                    best = x
                }
            }
            // Without this break, the loop would never end, because coerceAtMost keeps x at hi.
            if (x == hi) break
            x = (x + 256).coerceAtMost(hi)
        }
        return best
    }

    private fun invertNonMonotonic(decode: (Int) -> Double, target: Double, lo: Int, hi: Int): Int {
        // The coarse step is 256, so an exhaustive window of ±1024 around the seed (up to 2049
        // codes) covers the gap around the seed.
        val seed = coarseMinError(decode, target, lo, hi)
        var best = seed
        var bestE = abs(decode(seed) - target)
        val left = (seed - 1024).coerceAtLeast(lo)
        val right = (seed + 1024).coerceAtMost(hi)
        var x = left
        while (x <= right) {
            val t = decode(x)
            if (t.isFinite()) {
                val e = abs(t - target)
                if (e < bestE) {
                    bestE = e
                    best = x
                }
            }
            x++
        }
        return best
    }

    /** Тернарный/грубый поиск минимума по дискретным `raw` */
    private fun argMinAbs(lo: Int, hi: Int, err: (Int) -> Double): Int {
        var l = lo
        var r = hi
        var best = lo
        var bestV = err(lo)
        // Each pass cuts the range by about a third until 7 or fewer codes remain, and those are
        // then scanned one by one. The best probe is remembered, so a non-unimodal error cannot
        // lose it.
        while (r - l > 6) {
            val m1 = l + (r - l) / 3
            val m2 = r - (r - l) / 3
            val e1 = err(m1)
            val e2 = err(m2)
            if (e1 <= e2) {
                r = m2
                if (e1 < bestV) {
                    bestV = e1
                    best = m1
                }
            } else {
                l = m1
                if (e2 < bestV) {
                    bestV = e2
                    best = m2
                }
            }
        }
        for (x in l..r) {
            val e = err(x)
            if (e < bestV) {
                bestV = e
                best = x
            }
        }
        return best
    }

    private fun errAt(decode: (Int) -> Double, target: Double, x: Int): Double {
        val t = decode(x)
        return abs(t - target)
    }

    private fun bestAround(
        lo: Int, hi: Int, decode: (Int) -> Double, target: Double, l: Int
    ): Int {
        // The search starts at l clamped into range. Only a strictly smaller error replaces the
        // current best, so on ties the earlier choice is kept.
        var best = l.coerceIn(lo, hi)
        var bestE = errAt(decode, target, best)
        for (dx in -2..2) {
            val x = l + dx
            if (x in lo..hi) {
                val e = errAt(decode, target, x)
                if (e < bestE) {
                    bestE = e
                    best = x
                }
            }
        }
        return best
    }
}
