/*
 * Loads a device's session catalog and, when data is requested, its session measurements, then
 * returns the built DeviceData with the last measure and the serial of the device that produced
 * the data. The two small helpers let a caller avoid a load: one skips a catalog-only load when a
 * catalog already exists, the other returns cached data for a selection. In loadSessionsData, the
 * catalog is placed in env.sessionOps and the selection is filtered from it. The builder is then
 * stored through env, so that env.buildAndClearDataBuilder can build it later. Sessions are filled
 * from prior data where possible and from flash otherwise, and data loads finish with a cache
 * write, an audit entry and env.onAfterDataLoad.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SessionLoadRunner {

    /**
     * True only for a catalog-only request that is not forced while a catalog is already held; for
     * example, withData=false, forceRefresh=false and catalogSize=3 gives true.
     */
    fun shouldSkipCatalogOnlyLoad(withData: Boolean, forceRefresh: Boolean, catalogSize: Int): Boolean =
        !withData && !forceRefresh && catalogSize > 0

    fun cachedDataForSelection(
        cache: SessionDataCacheOps,
        withData: Boolean,
        forceRefresh: Boolean,
        selectedSessionIndexes: Set<Int>?
    ): DeviceData? {
        // Only unforced data loads consult the cache, and the key is built by the same
        // selectionKey that loadSessionsData uses when it stores results.
        if (!withData || forceRefresh) return null
        return cache.get(cache.selectionKey(selectedSessionIndexes))
    }

    /**
     * Полный сценарий load (index → список/фильтр → builder → строки → build → cache → audit).
     * Локальные буферы: [SessionLoadEnvironment.sessionOps], [SessionLoadEnvironment.assignDataBuilder] / builder.
     */
    suspend fun loadSessionsData(
        device: Device,
        request: SessionLoadRequest,
        priorData: DeviceData?,
        existingCatalog: List<SessionInfo>,
        hostSessionDataDeviceSerial: Int?,
        env: SessionLoadEnvironment
    ): SessionLoadOutcome {
        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.LOADING_STEP1_READ_INDEX)))
        // The catalog read, the flash reads and the build run on Dispatchers.Default, and the
        // resulting pair is destructured into data and lastMeasure.
        val (data, lastMeasure) = withContext(Dispatchers.Default) {
            // Сохранённый каталог сессий (без повторного чтения заголовков с флеша)
            val sessionList =
                if (request.forceRefresh || existingCatalog.isEmpty()) {
                    // The device is read again when forced or when no catalog is held; otherwise
                    // the saved catalog is reused.
                    env.readSessionInfos(device)
                } else {
                    existingCatalog
                }
            env.sessionOps.setCatalog(sessionList)
            // A catalog-only load, or a null or empty index set, selects every session; otherwise
            // the positions are matched against the catalog, and positions outside it select
            // nothing. For example, {0, 2} over 4 sessions selects 2.
            val selectedSessions =
                if (!request.withData) sessionList
                else request.selectedSessionIndexes.let { idxs ->
                    if (idxs.isNullOrEmpty()) sessionList
                    else sessionList.filterIndexed { i, _ -> idxs.contains(i) }
                }
            // The "selected X of Y" message is shown only for a data load with a non-empty
            // selection.
            env.onProgress(
                LoadingProgress(
                    isLoading = true,
                    message = if (request.withData && !request.selectedSessionIndexes.isNullOrEmpty()) {
                        I18n.deviceString(
                            TrKey.LOADING_STEP1_SELECTED_FMT,
                            selectedSessions.size,
                            sessionList.size
                        )
                    } else {
                        I18n.deviceString(TrKey.LOADING_STEP1_FOUND_FMT, sessionList.size)
                    },
                    current = 0,
                    total = selectedSessions.size
                )
            )
            val dataBuilder = DeviceData.Builder(device.adjust, selectedSessions, sessionList)
            // The builder is stored in env so that the later buildAndClearDataBuilder call builds
            // this same instance.
            env.assignDataBuilder(dataBuilder)
            if (request.withData) {
                // Если сессии уже есть в памяти и SN прибора совпадает — не читать флеш повторно
                val deviceSn = device.serialNumber
                val needFlash = ArrayList<SessionInfo>(selectedSessions.size)
                // Each selected session takes prior parsed channels when SessionReuse accepts
                // them; only the rest are read from flash.
                for (info in selectedSessions) {
                    val parsed = SessionReuse.reusableSessionChannelsFrom(
                        priorData,
                        hostSessionDataDeviceSerial,
                        deviceSn,
                        device.adjust,
                        info
                    )
                    if (parsed != null) {
                        dataBuilder.reuseParsedSession(info, parsed)
                    } else {
                        needFlash.add(info)
                    }
                }
                if (needFlash.isNotEmpty()) {
                    // The zero-based idx is shown as idx + 1, and byte counts are shown in whole
                    // KiB by integer division; for example, 1536 bytes shows as 1.
                    env.readSessionMeasurements(needFlash, dataBuilder) { idx, total, bytesRead, bytesTotal ->
                        env.onProgress(
                            LoadingProgress(
                                isLoading = true,
                                message = I18n.deviceString(
                                    TrKey.LOADING_STEP2_SESSION_FMT,
                                    idx + 1,
                                    total,
                                    bytesRead / 1024,
                                    bytesTotal.coerceAtLeast(1) / 1024
                                ),
                                current = idx + 1,
                                total = total
                            )
                        )
                    }
                }
            }
            env.onProgress(
                LoadingProgress(
                    isLoading = true,
                    message = I18n.deviceString(TrKey.LOADING_STEP3_PROCESSING),
                    current = selectedSessions.size,
                    total = selectedSessions.size
                )
            )
            // The result may be null, and both the cache write and the host serial update below
            // depend on that.
            val loaded = env.buildAndClearDataBuilder()
            // The last measure is read for catalog-only loads too.
            val lm = env.readLastMeasure(device)
            Pair(loaded, lm)
        }
        // This runs after the Default block, on the caller's context, and uses the catalog set by
        // setCatalog.
        env.sessionOps.sessionsCountValue = env.sessionOps.sessionInfosValue.size
        // The serial changes only when data was actually built; otherwise the previous one is
        // kept, so later reuse checks compare against the device that produced the held data.
        val newHostSerial =
            if (request.withData && data != null) device.serialNumber else hostSessionDataDeviceSerial
        if (request.withData) {
            val key = env.sessionCacheOps.selectionKey(request.selectedSessionIndexes)
            // Null data is not cached, but it is still audited with a count of 0.
            if (data != null) env.sessionCacheOps.put(key, data)
            val loadedCount = data?.sessions?.size ?: 0
            val selectionSuffix = request.selectedSessionIndexes
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    I18n.deviceString(
                        TrKey.AUDIT_SESSION_LOAD_SELECTED_SUFFIX_FMT,
                        it.joinToString()
                    )
                }
                ?: ""
            AuditLogger.log(
                AuditAction.SESSION_LOAD,
                I18n.deviceString(
                    TrKey.AUDIT_SESSION_LOAD_FMT,
                    device.name,
                    loadedCount,
                    selectionSuffix
                )
            )
            // This is called only after data loads, never after catalog-only loads.
            env.onAfterDataLoad()
        }
        return SessionLoadOutcome(
            data = data,
            lastMeasure = lastMeasure,
            hostSessionDataDeviceSerial = newHostSerial
        )
    }
}
