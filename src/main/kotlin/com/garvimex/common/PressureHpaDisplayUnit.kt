package com.garvimex.common

/** Отображение давления в гПа с возможным пересчётом. */
enum class PressureHpaDisplayUnit {
    /**
     * Names are stored in settings. An unknown stored name reads as MMHG.
     */
    HPA,
    KPA,
    /** Миллиметры ртутного столба (1 гПа ≈ 0,750061683 мм рт. ст.). */
    MMHG,
}
