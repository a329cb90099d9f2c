/*
 * Wires MeScreen to navigation through a lesson opener, a history link and a tab handler, each
 * remembered against the same NavHostController so recomposition keeps them stable.
 */
package com.zenrodex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrodex.ui.MeScreen

internal class MeRoute(private val nav: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val openLesson = remember(nav) { OpenLessonAtReference(nav) }
        val onHistory = remember(nav) { { -> nav.navigate("history") } }
        // "home" はタブ切替、それ以外は通常遷移
        val onTab = remember(nav) { { r: String -> if (r == "home") goTab(nav, r) else nav.navigate(r) } }
        MeScreen(openLesson, onHistory, onTab)
    }
}
