/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package com.zenrodex.ui

class HistoryItemsKey(
    private val key: ((item: Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
