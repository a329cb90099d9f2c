/*
 * Maps page font percentages to display labels. Any positive value snaps to the nearest listed
 * level, and name reads its label from the same list.
 */
package com.zenrodex

import kotlin.math.abs

// 页面字号档位：百分比与显示名称；任意值吸附到最近档位。
object FontLevel {
    const val STANDARD = 100

    fun getAll(): List<Pair<Int, String>> = listOf(
        90 to L("小号"),
        100 to L("标准"),
        115 to L("大号"),
        130 to L("超大"),
        150 to L("特大"),
    )

    fun snap(f: Int): Int {
        if (f <= 0) return STANDARD
        val s = getAll().map { it.first }  // 升序
        // Ties go to the smaller level. For example, 95 is 5 from both 90 and 100, so it snaps to
        // 90.
        return s.minWith(compareBy({ abs(it - f) }, { it }))
    }

    fun name(f: Int): String {
        val c = snap(f)
        for (kv in getAll()) if (kv.first == c) return kv.second
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
