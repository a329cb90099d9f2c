package com.zenrodex

import androidx.navigation.NavHostController

// 浏览历史「按位置打开某课」：指向 Root 内 openLessonAt 的函数引用
internal class HistoryOpenLessonAtRef(private val nav: NavHostController) :
    kotlin.jvm.internal.FunctionReferenceImpl(3, kotlin.jvm.internal.Intrinsics.Kotlin::class.java, "openLessonAt",
        "Root\$openLessonAt(Landroidx/navigation/NavHostController;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Double;)V", 0),
    (String, String, Double?) -> Unit {
    /**
     * scroll may be null and is passed on as is; the arity of 3 counts the three parameters after
     * nav.
     */
    override fun invoke(sutraId: String, date: String, scroll: Double?) {
        MainActivityKt.`Root$openLessonAt`(nav, sutraId, date, scroll)
    }
}
