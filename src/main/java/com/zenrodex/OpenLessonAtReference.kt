package com.zenrodex

import androidx.navigation.NavHostController

// 課文へ飛ぶ
internal class OpenLessonAtReference(private val nav: NavHostController) : (String, String, Double?) -> Unit {
    /**
     * Forwards all three arguments unchanged to openLessonAt, using the held controller.
     */
    override fun invoke(p1: String, p2: String, p3: Double?) {
        openLessonAt(nav, p1, p2, p3)
    }
}
