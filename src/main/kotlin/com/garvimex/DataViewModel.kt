/*
 * Keeps a UI state flow describing the measurement sessions held by a device gateway. On creation
 * it fills the state once, then starts two collectors on the gateway's data and loading flows.
 * Each emission from either flow calls updateData, which rebuilds the table rows and clamps the
 * selected session index. The refresh methods ask the instrument for sessions and then re-read the
 * gateway. Updates made through the refresh and data paths run as coroutines on the Main
 * dispatcher of one scope, which dispose cancels.
 */
package com.garvimex

import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Управляет данными измерений и их отображением
 */
class DataViewModel(
    val deviceManager: DeviceGateway
) {
    private val _uiState = MutableStateFlow(DataState())
    val uiState: StateFlow<DataState> = _uiState.asStateFlow()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and its other
     * children.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * This is the parent of both collectors, so cancelling it stops both.
     */
    private var observeJob: Job? = null

    init {
        updateData()
        startObservingDeviceState()
    }

    /**
     * Остановить автообновление подписки на устройство
     */
    fun stopAutoRefresh() {
        observeJob?.cancel()
        observeJob = null
    }

    /**
     * Возобновить автообновление
     */
    fun startAutoRefresh() {
        startObservingDeviceState()
    }

    /**
     * Начать наблюдение за состоянием устройства
     */
    private fun startObservingDeviceState() {
        // Cancelling first means a repeated startAutoRefresh replaces the collectors instead of
        // adding a second pair.
        stopAutoRefresh()
        // Each collect suspends for as long as its flow runs, so the two flows need separate child
        // coroutines to be observed at the same time.
        observeJob = coroutineScope.launch {
            launch {
                deviceManager.dataFlow.collect { updateData() }
            }
            launch {
                deviceManager.isLoadingState.collect { updateData() }
            }
        }
    }

    /**
     * Обновить данные
     */
    fun updateData() {
        // The gateway values are read on the caller's thread before launching, and the coroutine
        // then writes these captured values. When the flow's value is null, deviceManager.data is
        // used instead.
        val currentData = deviceManager.dataFlow.value ?: deviceManager.data
        val isLoading = deviceManager.isLoadingState.value

        coroutineScope.launch {
            val rows = generateSessionRows(currentData)
            val sessionsCount = currentData?.sessions?.size ?: 0
            // A stale index is pulled into range. For example, a selected index of 5 with 3
            // sessions becomes 2, and any index becomes 0 when there are no sessions.
            val safeIdx = if (sessionsCount <= 0) 0 else _uiState.value.selectedSessionIndex.coerceIn(0, sessionsCount - 1)
            // copy keeps the current search query and page unchanged.
            _uiState.value = _uiState.value.copy(
                dataRows = rows,
                isLoading = isLoading,
                data = currentData,
                selectedSessionIndex = safeIdx
            )
        }
    }

    /**
     * Запросить сессии с устройства и обновить данные
     */
    fun refreshData(selectedSessionIndexes: Set<Int>? = null) {
        // The loading flag is read inside the coroutine, so it reflects the state after
        // getSessions has been called.
        deviceManager.instrument.getSessions(true, selectedSessionIndexes)

        // Обновляем UI на основе текущего состояния
        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = deviceManager.isLoadingState.value
            )
            // Выполняем обновление данных в главном потоке
            updateData()
        }
    }

    /**
     * Обновить список сессий и загруженные данные.
     * Если данные уже загружены — перезапрашиваем их по последней выборке сессий.
     * Если данных ещё не было — загружаем только список сессий.
     */
    fun refreshSessionListAndLoadedData(lastLoadSelection: Set<Int> = emptySet()) {
        val currentData = deviceManager.dataFlow.value ?: deviceManager.data
        val hasLoadedSessions = currentData != null && currentData.sessions.isNotEmpty()
        if (hasLoadedSessions) {
            // An empty selection is sent to the instrument as null.
            val requested = if (lastLoadSelection.isEmpty()) null else lastLoadSelection
            deviceManager.instrument.getSessions(true, requested, true)
        } else {
            deviceManager.instrument.getSessions(false, null, true)
        }
        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = deviceManager.isLoadingState.value
            )
            updateData()
        }
    }

    /**
     * Выбрать сессию
     */
    fun selectSession(index: Int) {
        // The index is stored exactly as given and is only clamped by the next updateData.
        // Changing the selection also clears the search.
        _uiState.value = _uiState.value.copy(
            selectedSessionIndex = index,
            searchQuery = ""
        )
    }

    fun setSearch(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun setPage(page: Int) {
        _uiState.value = _uiState.value.copy(currentPage = page)
    }

    /**
     * Генерировать строки данных сессий
     */
    private fun generateSessionRows(data: DeviceData?): List<DataRow> {
        // Null data gives an empty list, without the header row.
        if (data?.sessions == null) return emptyList()
        val list = mutableListOf<DataRow>()
        // A header row comes first, so the list holds one more row than there are sessions. Each
        // session row lists its end time, then the measure count, then the start time.
        list.add(DataRow("Конец записи", "Измерений", "Начало записи"))
        for (session in data.sessions) {
            val start = fullDateTimeString(session.startDateTime)
            val end = fullDateTimeString(session.endDateTime)
            list.add(DataRow(end, session.measuresCount.toString(), start))
        }
        return list
    }

    /**
     * Очистить данные
     */
    fun clearData() {
        // Only the rows are cleared; data and selection stay, and the next updateData rebuilds the
        // rows.
        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(dataRows = emptyList())
        }
    }

    /**
     * Уничтожить ViewModel
     */
    fun dispose() {
        // This stops the collectors and any pending updates. Coroutines launched on this scope
        // afterwards are cancelled before they run.
        coroutineScope.cancel()
    }
}
