package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Оценивает, полный ли сейчас кэш сессий ([DeviceData.sessions]) для экрана ECL по каталогу.
 *
 * Без подключения кэш считается полным. Без каталога: «полный» только если и в кэше нет сессий.
 */
object FullSessionCacheOps {

    fun isFullSessionDataCached(
        deviceConnected: Boolean,
        data: DeviceData?,
        catalog: List<SessionInfo>,
    ): Boolean {
        if (!deviceConnected) return true
        val mem = data ?: return false
        // An empty catalog with an empty cache counts as full, whatever hasData says.
        if (catalog.isEmpty() && mem.sessions.isEmpty()) return true
        if (!mem.hasData) return false
        if (catalog.isEmpty()) return false
        if (mem.sessions.size != catalog.size) return false
        // Order is ignored; the size check rejects lists whose sets match but lengths differ.
        return mem.sessions.toSet() == catalog.toSet()
    }
}
