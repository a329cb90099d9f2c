package com.zenrodex

import androidx.navigation.NavHostController

// 首页「打开某课」：指向顶层 openLesson 的函数引用
internal class HomeOpenLessonRef(private val nav: NavHostController) :
    (String, String) -> Unit {
    /**
     * Passes both strings on unchanged, with the captured nav, to openLesson; the arity of 2
     * matches these two parameters.
     */
    override fun invoke(sutraId: String, date: String) {
        openLesson(nav, sutraId, date)
    }
}
