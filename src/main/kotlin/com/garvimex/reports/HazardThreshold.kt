package com.garvimex.reports

/** Нижний и верхний пороги нарушений */
data class HazardThreshold(
    val lo: Double? = null,
    val hi: Double? = null,
)
