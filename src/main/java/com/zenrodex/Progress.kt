/*
 * Stores each item's position and finished mark in a private SharedPreferences file, keyed by
 * prefix plus item id. init must run first, because prefs is lateinit and any earlier call throws.
 * Positions are saved as Float, so they lose some Double precision.
 */
package com.zenrodex

import android.content.Context
import android.content.SharedPreferences

/// 播放进度与听完标记，存于 SharedPreferences
object Progress {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("progress", Context.MODE_PRIVATE)
    }

    /**
     * Returns 0.0 when nothing has been saved for this item.
     */
    fun time(item: PlayItem): Double = prefs.getFloat("progress.${item.id}", 0f).toDouble()

    fun setTime(item: PlayItem, t: Double) {
        prefs.edit().putFloat("progress.${item.id}", t.toFloat()).apply()
    }

    // 标记听完时进度一并清零
    fun finished(item: PlayItem): Boolean = prefs.getBoolean("finished.${item.id}", false)
    fun setFinished(item: PlayItem) {
        // Both writes use one editor, so they are applied together.
        prefs.edit().putBoolean("finished.${item.id}", true)
            .putFloat("progress.${item.id}", 0f).apply()
    }

    // 通用布尔标记：只能置为 true
    fun flag(key: String): Boolean = prefs.getBoolean(key, false)
    fun setFlag(key: String) { prefs.edit().putBoolean(key, true).apply() }

    // 日期重映射：把 redirects 里 旧日期 → 新日期 上的进度/听完/自动下载记录挪到新 id；
    // 新 id 已有记录时保留新的，旧记录总会删除
    fun applyRedirects(sutras: List<Sutra>) {
        // This snapshot is taken before any edit, so every lookup sees the records as they were
        // before this pass.
        val all = prefs.all
        val editor = prefs.edit()
        for (sutra in sutras) {
            for ((oldDate, newDate) in sutra.redirects ?: emptyMap()) {
                for (key in listOf("progress", "finished", "autoDownloaded")) {
                    val oldKey = "$key.${sutra.id}/$oldDate"
                    val newKey = "$key.${sutra.id}/$newDate"
                    // Kinds of record missing under the old date are skipped.
                    val value = all[oldKey] ?: continue
                    if (!all.containsKey(newKey)) {
                        // Only Float and Boolean values are carried over; a value of any other
                        // type is dropped once its old key is removed.
                        when (value) {
                            is Float -> editor.putFloat(newKey, value)
                            is Boolean -> editor.putBoolean(newKey, value)
                        }
                    }
                    editor.remove(oldKey)
                }
            }
        }
        // All moves and removals are applied together in one batch.
        editor.apply()
    }
}
