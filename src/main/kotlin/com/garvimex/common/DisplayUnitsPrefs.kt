/*
 * Reads and writes display units and screen-layout flags, building a fresh Settings() in each call
 * instead of holding one. Getters turn stored strings, ints and booleans into typed values, with a
 * fallback for missing or unknown data. Every setter writes one key and then calls bump, which
 * raises version so StateFlow observers re-read. Only the hPa pressure getter also writes, for a
 * one-time switch to millimetres of mercury.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Единицы **отображения** и настройки вида экранов.
 *
 * Хранятся в [Settings] с префиксом `displayUnits.`. Ключи: `temperature`, `pressureHpa`,
 * `pressureHpa.mmHgDefaultMigrated`, `pressureKgf`, `valueDecimals`, `onlineDerivedHygro`, `onlineDerivedAbsoluteHumidity`,
 * `onlineDerivedDewPoint`, `dataDerivedAbsoluteHumidity`, `dataDerivedDewPoint`,
 * `chartDerivedAbsoluteHumidity`, `chartDerivedDewPoint`, `chartSplitScrollable`, `onlineHideLiveTiles`, `onlineHideTable`, `onlineHideCharts`.
 * [version] инкрементируется после каждой записи — подписчики перерисовывают UI без перезагрузки настроек.
 *
 * Ключ `pressureHpa` — [PressureHpaDisplayUnit] (**по умолчанию мм рт. ст.**); `pressureKgf` — [PressureKgfDisplayUnit].
 */
object DisplayUnitsPrefs {
    private const val KEY_TEMP = "displayUnits.temperature"
    private const val KEY_PRESS_HPA = "displayUnits.pressureHpa"
    private const val KEY_PRESS_HPA_MMHG_MIGRATED = "displayUnits.pressureHpa.mmHgDefaultMigrated"
    private const val KEY_PRESS_KGF = "displayUnits.pressureKgf"
    private const val KEY_VALUE_DECIMALS = "displayUnits.valueDecimals"
    private const val KEY_ONLINE_DERIVED_HYGRO = "displayUnits.onlineDerivedHygro"
    private const val KEY_ONLINE_DERIVED_AH = "displayUnits.onlineDerivedAbsoluteHumidity"
    private const val KEY_ONLINE_DERIVED_DEW_POINT = "displayUnits.onlineDerivedDewPoint"
    private const val KEY_DATA_DERIVED_AH = "displayUnits.dataDerivedAbsoluteHumidity"
    private const val KEY_DATA_DERIVED_DEW_POINT = "displayUnits.dataDerivedDewPoint"
    private const val KEY_CHART_DERIVED_AH = "displayUnits.chartDerivedAbsoluteHumidity"
    private const val KEY_CHART_DERIVED_DEW_POINT = "displayUnits.chartDerivedDewPoint"
    private const val KEY_CHART_SPLIT_SCROLLABLE = "displayUnits.chartSplitScrollable"
    private const val KEY_ONLINE_HIDE_LIVE_TILES = "displayUnits.onlineHideLiveTiles"
    private const val KEY_ONLINE_HIDE_TABLE = "displayUnits.onlineHideTable"
    private const val KEY_ONLINE_HIDE_CHARTS = "displayUnits.onlineHideCharts"

    /**
     * Counter held in memory only, starting at 0 in each process; it carries no data, only a
     * signal that some key changed.
     */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow()

    fun temperatureUnit(): TemperatureDisplayUnit {
        val s = Settings()
        // Setters store enum names, so only the exact string FAHRENHEIT selects Fahrenheit; a
        // missing key, CELSIUS or any other text yields CELSIUS.
        return when (s.getString(KEY_TEMP, "CELSIUS")) {
            "FAHRENHEIT" -> TemperatureDisplayUnit.FAHRENHEIT
            else -> TemperatureDisplayUnit.CELSIUS
        }
    }

    fun pressureHpaUnit(): PressureHpaDisplayUnit {
        val s = Settings()
        val raw = s.getString(KEY_PRESS_HPA, "")
        val migrated = s.getBoolean(KEY_PRESS_HPA_MMHG_MIGRATED, false)
        // Runs while the flag is false and the value is blank or HPA. Example: on first launch
        // with no key it stores MMHG and sets the flag, so a later setPressureHpaUnit(HPA) sticks
        // because the flag is true. A stored KPA or MMHG leaves the flag false and falls through.
        if (!migrated && (raw.isBlank() || raw == "HPA")) {
            // Однократный перевод пустого значения или «гПа» на мм рт. ст.
            s.putString(KEY_PRESS_HPA, "MMHG")
            s.putBoolean(KEY_PRESS_HPA_MMHG_MIGRATED, true)
            // Because this read writes a new value, it signals subscribers the same way a setter
            // does; the flag just set keeps a re-read from repeating it.
            bump()
            return PressureHpaDisplayUnit.MMHG
        }
        // Re-read after the migration branch; any unrecognised string maps to MMHG, matching the
        // default.
        return when (s.getString(KEY_PRESS_HPA, "MMHG")) {
            "HPA" -> PressureHpaDisplayUnit.HPA
            "KPA" -> PressureHpaDisplayUnit.KPA
            "MMHG" -> PressureHpaDisplayUnit.MMHG
            else -> PressureHpaDisplayUnit.MMHG
        }
    }

    fun pressureKgfUnit(): PressureKgfDisplayUnit {
        val s = Settings()
        // KGF_PER_CM2 is both the default and the fallback for unknown strings.
        return when (s.getString(KEY_PRESS_KGF, "KGF_PER_CM2")) {
            "MPA" -> PressureKgfDisplayUnit.MPA
            "BAR" -> PressureKgfDisplayUnit.BAR
            "PSI" -> PressureKgfDisplayUnit.PSI
            else -> PressureKgfDisplayUnit.KGF_PER_CM2
        }
    }

    /**
     * Out-of-range stored numbers are clamped: 0 reads as 1, 5 reads as 2.
     */
    fun valueDecimals(): Int = Settings().getInt(KEY_VALUE_DECIMALS, 1).coerceIn(1, 2)

    fun onlineDerivedHygroEnabled(): Boolean {
        return Settings().getBoolean(KEY_ONLINE_DERIVED_HYGRO, false)
    }

    // Без собственного ключа берётся общий флаг onlineDerivedHygro.
    fun onlineDerivedAhEnabled(): Boolean {
        val s = Settings()
        // Example: with onlineDerivedHygro true and no own key, this returns true; after
        // setOnlineDerivedAhEnabled(false) it returns false whatever the shared flag says. The
        // dew-point getter below follows the same fallback.
        return s.getBoolean(KEY_ONLINE_DERIVED_AH, onlineDerivedHygroEnabled())
    }

    fun onlineDerivedDewPointEnabled(): Boolean {
        val s = Settings()
        return s.getBoolean(KEY_ONLINE_DERIVED_DEW_POINT, onlineDerivedHygroEnabled())
    }

    /**
     * These display and layout flags all default to false when their key is absent.
     */
    fun dataDerivedAhVisible(): Boolean = Settings().getBoolean(KEY_DATA_DERIVED_AH, false)

    fun dataDerivedDewPointVisible(): Boolean = Settings().getBoolean(KEY_DATA_DERIVED_DEW_POINT, false)

    fun chartDerivedAhVisible(): Boolean = Settings().getBoolean(KEY_CHART_DERIVED_AH, false)

    fun chartDerivedDewPointVisible(): Boolean = Settings().getBoolean(KEY_CHART_DERIVED_DEW_POINT, false)

    fun chartSplitScrollable(): Boolean = Settings().getBoolean(KEY_CHART_SPLIT_SCROLLABLE, false)

    fun onlineHideLiveTiles(): Boolean = Settings().getBoolean(KEY_ONLINE_HIDE_LIVE_TILES, false)

    fun onlineHideTable(): Boolean = Settings().getBoolean(KEY_ONLINE_HIDE_TABLE, false)

    fun onlineHideCharts(): Boolean = Settings().getBoolean(KEY_ONLINE_HIDE_CHARTS, false)

    fun setTemperatureUnit(v: TemperatureDisplayUnit) {
        // Writing v.name keeps the stored string in step with the literals the matching getter
        // compares against.
        Settings().putString(KEY_TEMP, v.name)
        bump()
    }

    fun setPressureHpaUnit(v: PressureHpaDisplayUnit) {
        Settings().putString(KEY_PRESS_HPA, v.name)
        bump()
    }

    fun setPressureKgfUnit(v: PressureKgfDisplayUnit) {
        Settings().putString(KEY_PRESS_KGF, v.name)
        bump()
    }

    fun setValueDecimals(v: Int) {
        // Clamped on write as well as on read, so setValueDecimals(3) stores 2 and
        // setValueDecimals(0) stores 1.
        Settings().putInt(KEY_VALUE_DECIMALS, v.coerceIn(1, 2))
        bump()
    }

    fun setOnlineDerivedHygroEnabled(v: Boolean) {
        Settings().putBoolean(KEY_ONLINE_DERIVED_HYGRO, v)
        bump()
    }

    fun setOnlineDerivedAhEnabled(v: Boolean) {
        Settings().putBoolean(KEY_ONLINE_DERIVED_AH, v)
        bump()
    }

    fun setOnlineDerivedDewPointEnabled(v: Boolean) {
        Settings().putBoolean(KEY_ONLINE_DERIVED_DEW_POINT, v)
        bump()
    }

    fun setDataDerivedAhVisible(v: Boolean) {
        Settings().putBoolean(KEY_DATA_DERIVED_AH, v)
        bump()
    }

    fun setDataDerivedDewPointVisible(v: Boolean) {
        Settings().putBoolean(KEY_DATA_DERIVED_DEW_POINT, v)
        bump()
    }

    fun setChartDerivedAhVisible(v: Boolean) {
        Settings().putBoolean(KEY_CHART_DERIVED_AH, v)
        bump()
    }

    fun setChartDerivedDewPointVisible(v: Boolean) {
        Settings().putBoolean(KEY_CHART_DERIVED_DEW_POINT, v)
        bump()
    }

    fun setChartSplitScrollable(v: Boolean) {
        Settings().putBoolean(KEY_CHART_SPLIT_SCROLLABLE, v)
        bump()
    }

    fun setOnlineHideLiveTiles(v: Boolean) {
        Settings().putBoolean(KEY_ONLINE_HIDE_LIVE_TILES, v)
        bump()
    }

    fun setOnlineHideTable(v: Boolean) {
        Settings().putBoolean(KEY_ONLINE_HIDE_TABLE, v)
        bump()
    }

    fun setOnlineHideCharts(v: Boolean) {
        Settings().putBoolean(KEY_ONLINE_HIDE_CHARTS, v)
        bump()
    }

    /**
     * Incrementing instead of re-setting a value gives each call a distinct value, since a
     * StateFlow does not emit when the new value equals the current one.
     */
    fun bump() {
        _version.value = _version.value + 1
    }
}
