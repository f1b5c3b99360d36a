package com.garvimex.device.adjust

import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType

/**
 * Weather station (WS) measuring humidity, temperature, and atmospheric pressure.
 *
 * Channels:
 * `t` °C, `h` %RH, `tbmp` °C, `p` hPa.
 */
class DeviceAdjustWS(
    deviceType: DeviceType,
    bytes: ByteArray,
    private val sensorType: DeviceFlags.SensorType
) : DeviceAdjustNone(deviceType, bytes) {

    override fun decode(measure: IntArray): DoubleArray {
        require(measure.size == 4) { "WS expects 4 raw channels, got ${measure.size}" }
        // Raw order is RHT temperature, humidity, second temperature, then pressure.
        val (tRht, hRaw, tBmpRaw, pRaw) = measure
        // same temperature and humidity conversion as RHT
        val rht = DeviceAdjustRHT.convertRHT(tRht, hRaw, sensorType)
        // second temperature channel, in 0.01 °C steps
        val tBmp = if (wsRawIsEmpty(tBmpRaw)) Double.NaN else tBmpRaw / 100.0
        // pressure, in 0.02 mmHg steps
        val pMmHg = if (wsRawIsEmpty(pRaw)) Double.NaN else pRaw / 50.0
        // For example, pRaw 38000 gives 760 mmHg, which is about 1013.25 hPa.
        val pHpa = if (pMmHg.isNaN()) Double.NaN else pMmHg * MMHG_TO_HPA
        return doubleArrayOf(
            if (wsRawIsEmpty(tRht)) Double.NaN else rht[0],
            if (wsRawIsEmpty(hRaw)) Double.NaN else rht[1],
            tBmp,
            pHpa
        )
    }

    companion object {
        /**
         * Both 0 and 0xFFFF mean no reading, so a genuine raw value of zero also becomes NaN.
         */
        fun wsRawIsEmpty(raw: Int): Boolean = raw == 0 || raw == 0xFFFF

        /** Conversion factor from mmHg to hPa. */
        private const val MMHG_TO_HPA = 1.3332236842105263
    }
}
