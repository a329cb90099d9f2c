package com.zenrodex.ui

/**
 * Content-type function that returns null for every item, whatever it is given.
 */
object HistoryItemsNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
