/*
 * Looks up UI text by key and fills numbered placeholders with arguments.
 */
package com.zenrodex

fun L(key: String, vararg args: Any?): String {
    var value = UiLanguage.text(key)
    // Every "{n}" becomes argument n's toString(), so null gives "null".
    args.forEachIndexed { index, argument -> value = value.replace("{$index}", argument.toString()) }
    return value
}
