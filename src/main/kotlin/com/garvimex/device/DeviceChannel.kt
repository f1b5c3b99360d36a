/*
 * Pairs a measurement kind with a display name; each enum constant fixes a byte code and unit
 * text, and the companion factories set the kind so callers pass only the name.
 */
package com.garvimex.device

data class DeviceChannel (val chType: Type, val chName: String){

    enum class Type(private val value: Byte, val unit: String) {
        TEMPERATURE(1, "℃"),
        WETNESS(2,"%"),
        PRESSURE(3, "hPa"),
        PRESSURE_KGF(4, "кгс/см²"),
        /**
         * NONE has code 0 and an empty unit.
         */
        NONE(0, "")
        ;
    }

    companion object {
        fun createTemperature(channelName: String) : DeviceChannel = DeviceChannel(Type.TEMPERATURE, channelName)
        fun createWetness(channelName: String) : DeviceChannel = DeviceChannel(Type.WETNESS, channelName)
        fun createPressure(channelName: String) : DeviceChannel = DeviceChannel(Type.PRESSURE, channelName)
        fun createPressureKgf(channelName: String) : DeviceChannel = DeviceChannel(Type.PRESSURE_KGF, channelName)
    }
}
