/*
 * Builds a lazy-list key by passing the index and its item to the supplied key function.
 */
package com.garvimex.ui.report

internal class ReportDataTableItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
