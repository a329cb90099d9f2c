/*
 * Maps a list index to the content type of the item at that index.
 */
package com.zenrodex.ui

import com.zenrodex.PlayItem

internal class SutraItemContentType(
    private val contentType: (PlayItem) -> Any?,
    private val items: List<PlayItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
