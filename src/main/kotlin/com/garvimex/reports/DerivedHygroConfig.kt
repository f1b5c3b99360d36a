package com.garvimex.reports

/**
 * Конфигурация производных каналов влажности: вычисляются из температуры и RH.
 */
data class DerivedHygroConfig(
    /** Индекс канала температуры в raw-данных. */
    val tempRawIdx: Int,
    /** Индекс канала относительной влажности в raw-данных. */
    val rhRawIdx: Int,
    /** Индекс канала атмосферного давления (опционально). */
    val pressureRawIdx: Int? = null,
)
