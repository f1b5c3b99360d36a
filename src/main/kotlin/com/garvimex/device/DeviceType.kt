/*
 * Maps each device model to its type byte, its display title and its measurement channels, and
 * turns a type byte back into a model. Channel lists come from one companion table, and
 * channelsNumber and uiChannelEntries both read that same lookup.
 */
package com.garvimex.device

enum class DeviceType(private val value: Byte, private val typeStr: String) {
    UNKNOWN(0, "UNKNOWN"),
    ECLERK_M_T(1, "EClerk-M-T"),
    ECLERK_M_RHT(2, "EClerk-M-RHT"),
    ECLERK_M_2PT(3, "EClerk-M-2PT"),
    ECLERK_M_K(4, "EClerk-M-K"),
    ECLERK_M_MA(5, "EClerk-M-MA"),
    ECLERK_M_P(6, "EClerk-M-PT"),
    ECLERK_M_2MV(7, "EClerk-M-2MV"),
    ECLERK_M_WS(9, "EClerk-M-WS");

    val title: String get() = typeStr
    val typeByte: Byte get() = value

    /**
     * Models given an empty list in the table (UNKNOWN, MA, 2MV), and any model missing from it,
     * have no channels, so channelsNumber is 0.
     */
    val channels: List<DeviceChannel>
        get() = mapChannels[this] ?: emptyList()

    val channelsNumber: Int get() = channels.size

    /** Порядок/количество полей в UI (для WS — без канала с индексом 2). */
    fun uiChannelEntries(): List<Pair<Int, DeviceChannel>> {
        // The indices are positions in channels, not in the returned list. For WS the result has
        // three entries, with indices 0, 1 and 3, and T_bmp is skipped. This needs WS to have four
        // channels.
        return if (this == ECLERK_M_WS) {
            listOf(0 to channels[0], 1 to channels[1], 3 to channels[3])
        } else {
            channels.mapIndexed { i, ch -> i to ch }
        }
    }

    /**
     * This is the same 1,048,576 bytes for every model.
     */
    val memorySize: Long get() = MEMORY_SIZE

    companion object {
        private const val MEMORY_SIZE = 1024 * 1024L

        /**
         * The map is keyed on the type byte, so fromByte gives UNKNOWN for any byte with no entry,
         * such as 8.
         */
        private val MAP: Map<Byte, DeviceType> = entries.associateBy { it.value }

        fun fromByte(value: Byte): DeviceType = MAP[value] ?: UNKNOWN

        private val mapChannels: Map<DeviceType, List<DeviceChannel>> = linkedMapOf(
            UNKNOWN to emptyList(),
            ECLERK_M_T to listOf(DeviceChannel.createTemperature("T")),
            ECLERK_M_RHT to listOf(
                DeviceChannel.createTemperature("T"),
                DeviceChannel.createWetness("RH"),
            ),
            ECLERK_M_2PT to listOf(
                DeviceChannel.createTemperature("T1"),
                DeviceChannel.createTemperature("T2"),
            ),
            ECLERK_M_K to listOf(
                DeviceChannel.createTemperature("Tp"),
                DeviceChannel.createTemperature("Tx"),
            ),
            ECLERK_M_MA to emptyList(),
            ECLERK_M_2MV to emptyList(),
            ECLERK_M_P to listOf(
                DeviceChannel.createTemperature("T"),
                DeviceChannel.createPressureKgf("P"),
            ),
            // WS: T, RH, T_bmp, P
            ECLERK_M_WS to listOf(
                DeviceChannel.createTemperature("T"),
                DeviceChannel.createWetness("RH"),
                DeviceChannel.createTemperature("T_bmp"),
                DeviceChannel.createPressure("P"),
            ),
        )
    }
}
