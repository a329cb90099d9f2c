/*
 * Maps each list index to the non-null key computed for the item there.
 */
package com.zenrodex.ui

import com.zenrodex.PlayItem

internal class SutraItemKey(
    private val key: (PlayItem) -> Any,
    private val items: List<PlayItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
