package com.zenrodex

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.time.Instant
import kotlinx.serialization.decodeFromString

/**
 * Cached copies of member sutras and their lessons. Remembers when each
 * sutra was first seen so that the publisher's purge list can be applied.
 */
object MemberCache {

    /**
     * init must run before any other member is used.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("memberSutras", Context.MODE_PRIVATE)
    }

    // Sutra id -> time in millis we first saw it
    fun known(): Map<String, Long> =
        prefs.all.mapNotNull { (id, at) -> (at as? Long)?.let { id to it } }.toMap()

    // Record sutras we haven't seen as just appeared
    fun saw(ids: List<String>) {
        // Read once before editing, so ids already known keep their original time.
        val have = known()
        prefs.edit().apply { ids.forEach { if (!have.containsKey(it)) putLong(it, System.currentTimeMillis()) } }.apply()
    }

    // The sutra id a lesson's path is under
    fun sutraId(path: String): String? =
        path.split('/').filter { it.isNotEmpty() }
            .let { parts -> if (parts.size >= 5 && parts[0] == "api" && parts[1] == "member" && parts[2] == "data") parts[3] else null }

    // A cached sutra trimmed to lessons whose files exist; removed and null if nothing usable remains.
    // The index keeps each kept lesson's 1-based position in the full lesson list.
    fun cachedSutra(id: String): Sutra? {
        // A missing or undecodable sutra.json removes the whole sutra.
        val cached = Store.read("${Api.dataPrefix}/$id/sutra.json")
            ?.let { runCatching { json.decodeFromString<Sutra>(it.toString(Charsets.UTF_8)) }.getOrNull() }
            ?: run { remove(id); return null }
        val lessonIndex = LinkedHashMap<String, Int>()
        // The index is 1-based, so with lessons A, B, C and only C's file on disk, kept is [C] and
        // lessonIndex is {C: 3}.
        val kept = cached.lessons.filterIndexed { i, l ->
            Store.file(Library.dataPath(id, l.date)).isFile.also { if (it) lessonIndex[l.date] = i + 1 }
        }
        if (kept.isEmpty()) { remove(id); return null }
        return cached.copy(lessons = kept, lessonNumbers = lessonIndex)
    }

    // Remove a cached sutra: its download records, files, history entries and first-seen time
    fun remove(id: String) {
        Downloads.records.values.toList().forEach { if (it.item.sutra == id) Downloads.remove(it.item) }
        File(Store.root, "api/member/data/$id").deleteRecursively()
        History.remove(History.getEntries().filter { it.sutra == id }.map { it.id }.toSet())
        prefs.edit().remove(id).apply()
    }

    // Apply the publisher's purge list: remove sutras that are not visible
    // and were first seen before the purge time
    fun applyPurge(purge: List<MemberIndex.Purge>, visible: Set<String>) {
        val seen = known()
        purge.forEach { p ->
            if (p.id in visible) return@forEach
            // A sutra with no first-seen time is never purged.
            val at = seen[p.id] ?: return@forEach
            // A purge time that Instant.parse rejects skips that entry instead of removing
            // anything.
            val cutoff = runCatching { Instant.parse(p.at).toEpochMilli() }.getOrNull() ?: return@forEach
            // Strictly earlier only: a sutra first seen exactly at the cutoff is kept.
            if (at < cutoff) remove(p.id)
        }
    }

    // Removes all cached sutras
    fun wipe() = known().keys.forEach { remove(it) }
}
