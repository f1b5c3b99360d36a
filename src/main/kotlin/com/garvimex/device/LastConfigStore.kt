/*
 * Holds one in-memory snapshot of the last saved settings. Each save replaces it, and apply passes
 * it to the callback only after a save has happened.
 */
package com.garvimex.device

object LastConfigStore {
    data class Entry(
        val name: String,
        val period: Int,
        val recordType: DeviceConfig.RecordType,
        val startType: DeviceConfig.StartType,
        val isBlinking: Boolean,
    )

    private var last: Entry? = null

    val hasData: Boolean get() = last != null

    fun save(
        name: String,
        period: Int,
        recordType: DeviceConfig.RecordType,
        startType: DeviceConfig.StartType,
        isBlinking: Boolean,
    ) {
        last = Entry(name, period, recordType, startType, isBlinking)
    }

    fun apply(block: (Entry) -> Unit) {
        last?.let(block)
    }
}
