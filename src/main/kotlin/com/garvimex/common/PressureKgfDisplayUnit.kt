package com.garvimex.common

/** Отображение давления в кгс/см² и производных единицах. */
enum class PressureKgfDisplayUnit {
    /**
     * Names are stored in settings. An unknown stored name reads as KGF_PER_CM2.
     */
    KGF_PER_CM2,
    MPA,
    BAR,
    PSI,
}
