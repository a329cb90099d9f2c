/*
 * Keeps the recent-play list as Compose state, mirrored to SharedPreferences as JSON. init must
 * run before anything else, because it binds the preferences and loads the deduplicated entries.
 * Every change builds a new list and hands it to save. The other functions format history rows:
 * day headings, times and progress text.
 */
package com.zenrodex

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object History {
    // 最近播放记录。
    const val LIMIT = 200

    private lateinit var prefs: SharedPreferences
    /**
     * Snapshot state lets readers of getEntries recompose whenever save replaces the list.
     */
    private val entriesState = mutableStateOf<List<HistoryEntry>>(emptyList())
    fun getEntries(): List<HistoryEntry> = entriesState.value
    private fun setEntries(v: List<HistoryEntry>) { entriesState.value = v }

    val groups: List<String> get() = listOf(L("今天"), L("昨天"), L("近 7 天"), L("更早"))

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val serializer = ListSerializer(HistoryEntry.serializer())

    fun init(context: Context) {
        prefs = context.getSharedPreferences("history", Context.MODE_PRIVATE)
        // A missing key decodes as an empty array, and any decode failure also yields an empty
        // list instead of throwing.
        setEntries(runCatching { normalized(json.decodeFromString(serializer, prefs.getString("entries", null) ?: "[]")) }.getOrElse { emptyList() })
    }

    // 播放入口：记录或更新（排到最前，只留最近）。
    fun record(item: PlayItem) {
        val e = getEntries().find { it.id == item.id }
            ?: HistoryEntry(item.sutra, item.date, at = 0.0)
        // The updated entry goes first and its old copy is filtered out. This keeps ids unique and
        // newest-first before trimming, and reusing a found entry preserves its saved scroll.
        save((listOf(e.copy(title = item.title, sutraName = item.sutraName,
            at = System.currentTimeMillis().toDouble())) +
            getEntries().filter { it.id != item.id }).take(LIMIT))
    }

    // 文本页落点（0...1）。
    fun setScroll(id: String, scroll: Double) {
        // Unknown ids cause no write. Scroll is clamped, so 1.3 is stored as 1.0.
        if (getEntries().none { it.id == id }) return
        save(getEntries().map {
            if (it.id == id) it.copy(scroll = scroll.coerceIn(0.0, 1.0)) else it
        })
    }

    fun remove(ids: Set<String>) {
        save(getEntries().filter { it.id !in ids })
    }

    fun clear() = save(emptyList<HistoryEntry>())

    // 按宣句的 redirects 把旧日期迁到新日期。
    // 多条可能指向同一个新日期，只保留最新一条。
    fun applyRedirects(sutras: List<Sutra>) {
        var changed = false
        val mapped = getEntries().map { e ->
            val target = sutras.find { it.id == e.sutra }?.redirects?.get(e.date)
            if (target != null) {
                changed = true
                e.copy(date = target)
            } else e
        }
        // The list is saved only when some date moved. normalized then re-sorts the remapped list
        // and dedupes it by id.
        if (changed) save(normalized(mapped))
    }

    // 可显示的历史行：按记录顺序，找不到宣句或条目的跳过。
    fun visible(sutras: List<Sutra>): List<HistoryRow> = getEntries().mapNotNull { e ->
        val s = sutras.find { it.id == e.sutra } ?: return@mapNotNull null
        val it = s.playItems.find { it.date == e.date } ?: return@mapNotNull null
        HistoryRow(e, it, s)
    }

    private fun save(list: List<HistoryEntry>) {
        setEntries(list)
        if (list.isEmpty()) {
            prefs.edit().remove("entries").apply(); return
        }
        prefs.edit().putString("entries", json.encodeToString(serializer, list)).apply()
    }

    /**
     * Sorting newest-first before distinctBy makes the newest entry win for each id.
     */
    private fun normalized(list: List<HistoryEntry>): List<HistoryEntry> =
        list.sortedByDescending { it.at }
            .distinctBy { it.id }
            .take(LIMIT)

    // 行标题：今天/昨天/近 7 天/更早（日历天数，非小时）
    private fun startOfDay(t: Long, daysAgo: Int = 0): Long {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = t }
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0)
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0)
        // Midnight is set first and whole days are then subtracted. A daysAgo of 6 plus today
        // therefore spans seven calendar days.
        c.add(java.util.Calendar.DAY_OF_MONTH, -daysAgo)
        return c.timeInMillis
    }

    /**
     * Bounds are checked from the nearest outward, so each timestamp lands in the first bucket
     * whose midnight it reaches.
     */
    fun group(at: Double, now: Long = System.currentTimeMillis()): String =
        when { at >= startOfDay(now) -> L("今天"); at >= startOfDay(now, 1) -> L("昨天")
        at >= startOfDay(now, 6) -> L("近 7 天"); else -> L("更早") }

    // 行末时间：今天、昨天 HH:mm / 更早 M月d日（非今年前加年份）
    fun time(at: Double, now: Long = System.currentTimeMillis()): String {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = at.toLong() }
        // Anything since yesterday's midnight shows only the clock time. Older entries get a
        // month-day label, with the year added when it differs from the current one.
        if (at >= startOfDay(now, 1))
            return "%02d:%02d".format(c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
        val md = L("{0}月{1}日", c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))
        val year = c.get(java.util.Calendar.YEAR)
        val nowYear = java.util.Calendar.getInstance().apply { timeInMillis = now }
            .get(java.util.Calendar.YEAR)
        return if (year == nowYear) md else L("{0}年{1}", year, md)
    }

    // 行尾进度：文本阅读显示「读到 N%」「已读完」
    fun reading(scroll: Double?): String? = scroll?.takeIf { !(it < 0.05) }?.let {
        if (it >= 0.98) L("已读完") else L("读到 {0}%", Math.round(it * 100))
    }

    // 行尾进度：音频收听位置与文本阅读进度，以 · 连接。
    fun progress(entry: HistoryEntry, item: PlayItem): String {
        val parts = mutableListOf<String>()
        if (item.hasAudio) {
            // The item currently loaded uses the live player time, and other items use stored
            // progress. With no position, the finished marker is shown instead.
            val t = if (AppPlayer.current == item) AppPlayer.time else Progress.time(item)
            if (t > 0) parts += L("听到 {0} / {1}", Format.clock(t), Format.clock(item.duration.toDouble()))
            else if (Progress.finished(item)) parts += L("已听完")
        }
        reading(entry.scroll)?.let { parts += it }
        return parts.joinToString(" · ")
    }

}
