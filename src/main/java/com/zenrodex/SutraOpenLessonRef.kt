package com.zenrodex

import androidx.navigation.NavHostController

// 经书页「打开某课」：指向顶层 openLesson 的函数引用
internal class SutraOpenLessonRef(private val nav: NavHostController) :
    (String, String) -> Unit {
    /**
     * Passes both strings on unchanged, with the captured nav, to openLesson; the arity of 2
     * matches these parameters.
     */
    override fun invoke(sutraId: String, date: String) {
        openLesson(nav, sutraId, date)
    }
}
