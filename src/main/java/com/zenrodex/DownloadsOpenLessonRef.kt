package com.zenrodex

import androidx.navigation.NavHostController

// 离线缓存管理「打开某课」：指向 Root 内 openLesson 的函数引用
internal class DownloadsOpenLessonRef(private val nav: NavHostController) :
    kotlin.jvm.internal.FunctionReferenceImpl(2, kotlin.jvm.internal.Intrinsics.Kotlin::class.java, "openLesson",
        "Root\$openLesson(Landroidx/navigation/NavHostController;Ljava/lang/String;Ljava/lang/String;)V", 0),
    (String, String) -> Unit {
    override fun invoke(sutraId: String, date: String) {
        MainActivityKt.`Root$openLesson`(nav, sutraId, date)
    }
}
