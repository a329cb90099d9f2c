/*
 * Text formatters for the player clock, dashed dates, small Chinese numerals and byte sizes.
 * Dashed dates that don't parse are returned unchanged.
 */
package com.zenrodex

object Format {
    // 秒 → 播放器时钟：mm:ss / h:mm:ss
    fun clock(seconds: Double): String {
        // NaN, infinities and negative values all show as 00:00. Fractions are truncated, so
        // 3725.9 shows as 1:02:05.
        val n = if (seconds.isFinite()) seconds.toLong().coerceAtLeast(0) else 0L
        val h = n / 3600; val m = (n % 3600) / 60; val s = n % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    private fun parts(date: String): List<Int>? {
        // Non-numeric pieces are dropped rather than failing. Any input without exactly three
        // numeric parts gives null, and both callers then return the input as is.
        val p = date.split("-").mapNotNull { it.toIntOrNull() }
        return if (p.size == 3) p else null
    }

    fun dateZh(date: String): String = parts(date)?.let {
        L("{0}年{1}月{2}日", it[0], it[1], it[2])}
            ?: date
    fun shortDate(date: String): String = parts(date)?.let {
        L("{0}月{1}日", it[1], it[2])}
        ?: date

    // 1–99 转汉字数字（15 → 十五），其他原样输出
    fun chineseNumber(n: Int): String {
        if (n <= 0 || n >= 100) return "$n"
        val d = "零一二三四五六七八九"
        if (n < 10) return "${d[n]}"
        val t = n / 10; val o = n % 10
        // A tens digit of one omits its leading numeral, so 15 becomes 十五 and 10 becomes 十.
        // Twenty-five becomes 二十五.
        return ((if (t == 1) "" else "${d[t]}") + "十"
            + (if (o != 0) "${d[o]}" else ""))
    }

    fun size(bytes: Long): String = when {
        // Units are decimal. 1,500,000 shows as 1.5 MB, while the KB branch divides integers, so
        // 1,999 shows as 1 KB.
        bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1e6)
        bytes >= 1_000 -> "%d KB".format(bytes / 1000)
        else -> "$bytes B"
    }
}
