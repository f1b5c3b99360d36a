package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData

/**
 * Кеш: ключ выбора сессий → [DeviceData].
 * Ключ "ALL" — все сессии; "SEL:..." — только выбранные сессии.
 * Хранится не больше [MAX_ENTRIES] записей, самые старые вытесняются.
 */
class SessionDataCacheOps {
    private val cache = mutableMapOf<String, DeviceData>()

    fun selectionKey(selectedSessionIndexes: Set<Int>?): String {
        // Null and empty selections share "ALL". For example, {3, 1} gives "SEL:1,3" regardless of
        // input order.
        return if (selectedSessionIndexes.isNullOrEmpty()) "ALL"
        else selectedSessionIndexes.sorted().joinToString(prefix = "SEL:", separator = ",")
    }

    fun get(key: String): DeviceData? = cache[key]

    fun put(key: String, value: DeviceData) {
        cache[key] = value
        while (cache.size > MAX_ENTRIES) {
            // mutableMapOf keeps insertion order, so the first key is the oldest inserted.
            // Re-putting an existing key keeps its old position.
            val firstKey = cache.keys.firstOrNull() ?: break
            cache.remove(firstKey)
        }
    }

    fun clear() {
        cache.clear()
    }

    companion object {
        private const val MAX_ENTRIES = 8
    }
}
