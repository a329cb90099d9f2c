/*
 * Wraps a nav controller as a three-argument callback that forwards the id, date and nullable
 * scroll to openLessonAt.
 */
package com.zenrodex

import androidx.navigation.NavHostController

// 浏览历史「按位置打开某课」：指向顶层 openLessonAt 的函数引用
internal class HistoryOpenLessonAtRef(private val nav: NavHostController) :
    (String, String, Double?) -> Unit {
    override fun invoke(sutraId: String, date: String, scroll: Double?) {
        openLessonAt(nav, sutraId, date, scroll)
    }
}
