/*
 * Ignores its argument and returns null as the key for every item.
 */
package com.zenrodex.ui

private object SutraItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
