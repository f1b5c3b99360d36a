package com.garvimex.ui.data

import com.garvimex.DataNavigationRetained
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.mapCatalogSelectionToLoadedIndices
import com.garvimex.device.data.sessionInfoMatchesCatalog

/**
 * Сессии, которые показываются в таблице (индексы в [loadedSessions]) по фильтру [tableFilter].
 * Пустой фильтр или фильтр без допустимых индексов — все загруженные.
 */
fun buildSessionsForTable(
    loadedSessions: List<SessionInfo>,
    tableFilter: List<Int>,
): List<Pair<Int, SessionInfo>> {
    if (loadedSessions.isEmpty()) return emptyList()
    if (tableFilter.isEmpty()) {
        return loadedSessions.mapIndexed { i, s -> i to s }
    }
    val pairs = tableFilter.mapNotNull { idx -> loadedSessions.getOrNull(idx)?.let { idx to it } }
    // If no filter index is in range, show all sessions instead, so stale indices don't leave the
    // table empty.
    return if (pairs.isEmpty()) {
        loadedSessions.mapIndexed { i, s -> i to s }
    } else {
        pairs
    }
}

/**
 * Фильтр таблицы — индексы в [loadedSessions]. После загрузки переводим выбор в пикере (индексы в [catalog]).
 * Если выбраны все загруженные сессии, фильтр остаётся пустым. Без перевода из фильтра удаляются индексы вне диапазона.
 */
fun reconcileDataTableSessionFilter(
    retained: DataNavigationRetained,
    catalog: List<SessionInfo>,
    loadedSessions: List<SessionInfo>,
) {
    val count = loadedSessions.size
    val loadSelection = retained.selectedSessionIndexesForLoad.toSet()
    if (loadSelection.isNotEmpty() && catalog.isNotEmpty()) {
        // The catalog selection can map to duplicate or out-of-range indices, so it is
        // deduplicated here and range-checked below.
        val mapped = mapCatalogSelectionToLoadedIndices(loadSelection, catalog, loadedSessions).distinct()
        if (mapped.isNotEmpty()) {
            val validMapped = mapped.filter { it in 0 until count }
            retained.selectedTableSessionIndexes.clear()
            // Selecting every loaded session is kept as an empty filter, which
            // buildSessionsForTable treats as "all".
            if (validMapped.size < count) {
                retained.selectedTableSessionIndexes.addAll(validMapped)
            }
            return
        }
    }
    // With no mapping, keep the filter but drop indices beyond the loaded list.
    retained.selectedTableSessionIndexes.removeAll { it !in 0 until count }
}

/**
 * Если выбор в пикере пуст, заполняет [DataNavigationRetained.selectedSessionIndexesForLoad]
 * из текущего фильтра таблицы (индексы в [loadedSessions] → каталог); при пустом фильтре — из всех загруженных.
 */
fun syncDataSessionPickerSelection(
    retained: DataNavigationRetained,
    catalog: List<SessionInfo>,
    loadedSessions: List<SessionInfo>,
) {
    // Only an empty picker selection is filled; an existing one is left unchanged.
    if (retained.selectedSessionIndexesForLoad.isEmpty() && catalog.isNotEmpty() && loadedSessions.isNotEmpty()) {
        val catalogIndices =
            if (retained.selectedTableSessionIndexes.isEmpty()) {
                loadedSessions.mapNotNull { loaded ->
                    catalog.indexOfFirst { c -> sessionInfoMatchesCatalog(c, loaded) }.takeIf { it >= 0 }
                }
            } else {
                retained.selectedTableSessionIndexes.mapNotNull { loadedIdx ->
                    loadedSessions.getOrNull(loadedIdx)?.let { loaded ->
                        catalog.indexOfFirst { c -> sessionInfoMatchesCatalog(c, loaded) }.takeIf { it >= 0 }
                    }
                }
            }
        retained.selectedSessionIndexesForLoad.clear()
        // Loaded sessions missing from the catalog are skipped; distinct drops repeated catalog
        // matches.
        retained.selectedSessionIndexesForLoad.addAll(catalogIndices.distinct())
    }
}
