/*
 * Holds the retained state of the data screen: a DataViewModel over the device, dialog visibility
 * flags, session selections and the table sort. Each var is backed by Compose snapshot state, so
 * writing it recomposes readers, and the two index lists notify readers on each element change.
 */
package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garvimex.device.DeviceGateway
import com.garvimex.hid.DeviceManager

@Stable
class DataNavigationRetained(manager: DeviceManager) {
    /**
     * The cast needs the given DeviceManager to also be a DeviceGateway, or construction throws
     * ClassCastException.
     */
    val viewModel = DataViewModel(manager as DeviceGateway)
    var showSessionPicker by mutableStateOf(false)
    var showSessionAnalysis by mutableStateOf(false)
    val selectedSessionIndexesForLoad: SnapshotStateList<Int> = mutableStateListOf<Int>()
    val selectedTableSessionIndexes: SnapshotStateList<Int> = mutableStateListOf<Int>()
    /**
     * Null means no table sort is set.
     */
    var tableSortState by mutableStateOf<DataTableSortState?>(null)
    var showDerivedDewPoint by mutableStateOf(false)
    var showDerivedAbsoluteHumidity by mutableStateOf(false)
    var showDataInfoSettings by mutableStateOf(false)
    var dataInfoSettingsMenuY by mutableIntStateOf(0)
}
