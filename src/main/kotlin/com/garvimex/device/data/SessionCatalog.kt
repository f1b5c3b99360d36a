/*
 * Matches sessions between a catalog and a loaded list by equal start time and period, giving a
 * catalog position, a one-based session number, or loaded indices for selected catalog positions.
 */
package com.garvimex.device.data

fun sessionInfoMatchesCatalog(a: SessionInfo, b: SessionInfo): Boolean =
    a.startDateTime == b.startDateTime && a.period == b.period

fun catalogIndexOf(session: SessionInfo, catalog: List<SessionInfo>): Int =
    catalog.indexOfFirst { sessionInfoMatchesCatalog(it, session) }

/**
 * A session not found in the catalog also gets number 1.
 */
fun catalogSessionNumber(session: SessionInfo, catalog: List<SessionInfo>): Int =
    catalogIndexOf(session, catalog).let { if (it >= 0) it + 1 else 1 }

fun mapCatalogSelectionToLoadedIndices(
    catalogSelection: Set<Int>,
    catalog: List<SessionInfo>,
    loaded: List<SessionInfo>,
): List<Int> =
    catalogSelection.mapNotNull { catIdx ->
        catalog.getOrNull(catIdx)?.let { cat ->
            loaded.indexOfFirst { sessionInfoMatchesCatalog(it, cat) }.takeIf { it >= 0 }
        }
    }
