/*
 * Wraps the controller in a callable object that forwards each call's arguments to openLessonAt
 * unchanged.
 */
package com.zenrodex

import androidx.navigation.NavHostController

// 課文へ飛ぶ
internal class OpenLessonAtReference(private val nav: NavHostController) : (String, String, Double?) -> Unit {
    override fun invoke(sutraId: String, date: String, scroll: Double?) {
        openLessonAt(nav, sutraId, date, scroll)
    }
}
