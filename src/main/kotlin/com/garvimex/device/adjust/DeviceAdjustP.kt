/*
 * Decodes a two-channel reading into a temperature and a temperature-compensated pressure, using
 * calibration values read once from a block of at least 77 bytes. With a shorter block every field
 * stays zero, and convertP then returns the raw pressure unchanged because both zero divisors it
 * guards against fall back to the input.
 */
package com.garvimex.device.adjust

import com.garvimex.device.DeviceType

class DeviceAdjustP(deviceType: DeviceType, bytes: ByteArray) : DeviceAdjustNone(deviceType, bytes) {

    private val calibrType : Int
    private val data : FloatArray
    private val t1 : Float
    private val t2 : Float
    private val p1 : Float
    private val p2 : Float
    private val pmin : Float
    private val pmax : Float
    private val umin : Float
    private val umax : Float

    init {
        // Values are gathered in locals and assigned once below. The read skips one byte, takes
        // the type byte, skips 27 bytes and then reads twelve floats, 77 bytes in all.
        var ct = 0
        val d = FloatArray(4)
        var t1Value = 0f
        var t2Value = 0f
        var p1Value = 0f
        var p2Value = 0f
        var pminValue = 0f
        var pmaxValue = 0f
        var uminValue = 0f
        var umaxValue = 0f

        if (bytes.size >= 77) {
            try {
                byteBuffer.get()
                ct = byteBuffer.get().toInt() and 0xff
                repeat(27) { byteBuffer.get() }
                for (i in 0 until 4) { d[i] = byteBuffer.float }
                t1Value = byteBuffer.float
                t2Value = byteBuffer.float
                p1Value = byteBuffer.float
                p2Value = byteBuffer.float
                pminValue = byteBuffer.float
                pmaxValue = byteBuffer.float
                uminValue = byteBuffer.float
                umaxValue = byteBuffer.float
            } catch (_: Exception) {
                // default values
            }
        }

        calibrType = ct
        data = d
        t1 = t1Value
        t2 = t2Value
        p1 = p1Value
        p2 = p2Value
        pmin = pminValue
        pmax = pmaxValue
        umin = uminValue
        umax = umaxValue
    }

    override fun decode(measure: IntArray): DoubleArray {
        require(measure.size == 2)

        val temp = convertT2(measure[0])
        val press = convertP(measure[1].toFloat(), temp.toFloat())

        return doubleArrayOf(temp, press)
    }

    private fun convertP(rawP: Float, tempC: Float): Double {
        val av: Float
        // Type 0 extrapolates the raw reference for each pressure point linearly in temperature,
        // through (t1, data[0]) and (t2, data[2]) for x1 and through (t1, data[1]) and (t2,
        // data[3]) for x2, then maps rawP from [x1, x2] onto [p1, p2].
        if (calibrType == 0) {
            val dT = if (t2 == t1) 1.0f else (t2 - t1)
            val x1 = data[2] + ((tempC - t2) * (data[2] - data[0]) / dT)
            val x2 = data[3] + ((tempC - t2) * (data[3] - data[1]) / dT)
            val dX = x2 - x1
            av = if (dX == 0.0f) rawP else p1 + (rawP - x1) * (p2 - p1) / dX
        } else {
            // Other types map rawP linearly from [data[0], data[1]] onto [p1, p2] and apply a
            // factor that is exactly 1 at 25 °C.
            val dD = data[1] - data[0]
            val x1 = if (dD == 0.0f) rawP else p1 + (p2 - p1) * (rawP - data[0]) / dD
            av = x1 * (1.0f + (0.0014f * (tempC - 25.0f) / 110.0f))
        }

        val dP = pmax - pmin
        return if (dP == 0.0f) av.toDouble() else ((av - pmin) * (umax - umin) / dP + umin).toDouble()
    }

    companion object {
        fun convertT2(raw: Int): Double {
            // The low 16 bits carry the integer part in bits 8–14 and sixteenths in bits 4–7:
            // 0x1980 gives 25.5, and 0xE700 becomes magnitude 0x990F, giving −25.0.
            val x = raw and 0xFFFF
            val neg = (x and 0x8000) != 0
            var mag = x
            if (neg) mag = (((mag.inv()) + 16) or 0x8000) and 0xFFFF
            val intPart = (mag shr 8) and 0x007F
            val frac = ((((mag and 0x00F0) shr 4) * 1.0) / 16.0)
            val res = intPart + frac
            return if (neg) -res else res
        }
    }
}
