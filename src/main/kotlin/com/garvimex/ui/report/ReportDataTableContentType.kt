package com.garvimex.ui.report

internal class ReportDataTableContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Explicitly access items[index] using the captured list reference
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        // An out-of-range index throws above; every row reports null.
        return null
    }
}
