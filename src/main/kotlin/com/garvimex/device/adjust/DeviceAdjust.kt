/*
 * Turns raw device measurements into values through a DeviceAdjust chosen by device type from
 * calibration bytes and flags. The interface's default methods pass values through unchanged,
 * turning ints into doubles and returning calibrate input as is, so implementations override only
 * the steps they change. The factory falls back to DeviceAdjustNone, which keeps every default.
 */
package com.garvimex.device.adjust

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType

interface DeviceAdjust {
    val deviceType: DeviceType

    fun decode(measure: Int): Double = measure.toDouble()

    fun decode(measure: IntArray): DoubleArray = measure.toDoubleArray()

    fun calibrate(value: Float, channel: DeviceChannel): Float = value

    fun calibrate(measures: List<Float>): List<Float> = measures

    companion object {

        /**
         * Widens each element in place order; the default decode(IntArray) relies on it, and an
         * empty array gives an empty result.
         */
        fun IntArray.toDoubleArray(): DoubleArray {
            val result = DoubleArray(size)
            for (i in indices) { result[i] = this[i].toDouble() }
            return result
        }

        /**
         * Фабричный метод получения объекта адаптера
         * @param type тип устройства
         * @param flags флаги устройства
         * @param bytes данные калибровки
         */
        fun createDeviceAdjust(type: DeviceType, flags: DeviceFlags, bytes: ByteArray): DeviceAdjust =
            when (type) {

                DeviceType.ECLERK_M_T -> DeviceAdjustT(type, bytes)
                DeviceType.ECLERK_M_RHT -> DeviceAdjustRHT(type, bytes, flags.sensorType)
                DeviceType.ECLERK_M_2PT -> DeviceAdjustPT(type, bytes)
                DeviceType.ECLERK_M_K -> DeviceAdjustK(type, bytes)
                DeviceType.ECLERK_M_P -> DeviceAdjustP(type, bytes)
                DeviceType.ECLERK_M_WS -> DeviceAdjustWS(type, bytes, flags.sensorType)
                else -> DeviceAdjustNone(type, bytes)
            }
    }
}
