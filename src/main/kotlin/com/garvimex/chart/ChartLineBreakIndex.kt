package com.garvimex.chart

/**
 * Предвычисленный индекс разрывов линии графика: соседние точки соединяются штрихом,
 * только если обе имеют конечные значения и между ними нет границы сессии.
 */
class ChartLineBreakIndex private constructor(
    private val sessionBoundary: BooleanArray,
    private val finite: BooleanArray
) {
    /**
     * Соединить ли точку i с точкой j штрихом графика. Возвращает true ТОЛЬКО для соседних
     * конечных значений, между которыми нет границы сессии; иначе рисуется разрыв.
     */
    fun canConnect(i: Int, j: Int): Boolean {
        if (j != i + 1) return false
        if (i < 0 || j >= finite.size) return false
        if (!finite[i] || !finite[j]) return false
        for (k in (i + 1) until j) {
            // sessionBoundary may be shorter than the point count; indices past its end count as
            // no boundary.
            if (k < sessionBoundary.size && sessionBoundary[k]) return false
        }
        // A boundary flag on j means point j starts a new session, so the line breaks before it.
        if (j < sessionBoundary.size && sessionBoundary[j]) return false
        return true
    }

    companion object {
        /**
         * Собрать признак конечности значений канала для окна [0, n).
         *
         * Индексы за пределами [values] получают Double.NaN; каждое значение проходит
         * через [valueAt] перед проверкой на конечность.
         *
         * [unusedChannel] в вычислениях не используется.
         */
        fun build(
            n: Int,
            sessionBoundary: BooleanArray,
            values: DoubleArray,
            valueAt: (xi: Int, node: Double) -> Double,
            @Suppress("UNUSED_PARAMETER") unusedChannel: Int
        ): ChartLineBreakIndex {
            // The result always has length n. Points past the end of values become NaN and never
            // connect.
            val finite = BooleanArray(n)
            var i = 0
            while (i < n) {
                val raw = values.getOrElse(i) { Double.NaN }
                val v = valueAt(i, raw)
                // Infinity is treated like NaN, so that point breaks the line.
                val ok = !v.isNaN() && !v.isInfinite()
                finite[i] = ok
                i++
            }
            // sessionBoundary is kept by reference, so later changes to it affect canConnect.
            return ChartLineBreakIndex(sessionBoundary, finite)
        }
    }
}
