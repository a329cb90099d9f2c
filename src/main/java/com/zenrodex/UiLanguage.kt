package com.zenrodex

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

/**
 * UI language. Screen strings are read from the en.json asset into a map,
 * and text(key) currently hands the key back unchanged.
 */
object UiLanguage {
    private var english: Map<String, String> = emptyMap()

    fun init(context: Context) {
        // Reads the whole asset into one string; use closes the reader even when reading throws.
        val json = context.assets.open("en.json").bufferedReader().use { it.readText() }
        val obj = JSONObject(json)
        // Replaces the whole map with every top-level key of en.json.
        english = obj.keys().asSequence().associateWith { obj.getString(it) }
    }

    /** Every source string identifies itself by its English key. */
    fun text(key: String): String = key
}
