package com.garvimex.hid

data class LoadingProgress(
    val isLoading: Boolean = false,
    val message: String = "",
    val current: Int = 0,
    val total: Int = 0,
) {
    /** 0..1 oraligʻida yoki aniq foiz koʻrsatish mumkin boʻlmagan hol uchun -1f. */
    val progress: Float
        get() = if (total > 0) current.toFloat() / total.toFloat() else -1f

    /**
     * False when total is zero or negative, which is when progress returns -1f.
     */
    val hasPercent: Boolean get() = total > 0
}
