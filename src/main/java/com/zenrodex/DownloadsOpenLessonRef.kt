/*
 * Wraps a nav controller as a two-string callback that forwards both strings to openLesson.
 */
package com.zenrodex

import androidx.navigation.NavHostController

// 离线缓存管理「打开某课」：指向顶层 openLesson 的函数引用
internal class DownloadsOpenLessonRef(private val nav: NavHostController) :
    (String, String) -> Unit {
    override fun invoke(sutraId: String, date: String) {
        openLesson(nav, sutraId, date)
    }
}
