/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.zenrodex.ui

class HistoryItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
