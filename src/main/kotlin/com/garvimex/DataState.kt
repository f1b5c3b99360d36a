/*
 * Immutable state bundling rows, a loading flag, optional device data, session index, search text
 * and paging; defaults give empty rows, page 0, size 22.
 */
package com.garvimex

import com.garvimex.device.data.DeviceData

data class DataState(
    val dataRows: List<DataRow> = emptyList(),
    val isLoading: Boolean = false,
    val data: DeviceData? = null,
    val selectedSessionIndex: Int = 0,
    val searchQuery: String = "",
    val currentPage: Int = 0,
    val pageSize: Int = 22
)
