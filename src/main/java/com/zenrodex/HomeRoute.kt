/*
 * Shows the home screen with two nav-bound callbacks, one opening a sutra page by id and one
 * opening a lesson through HomeOpenLessonRef; both are kept per nav.
 */
package com.zenrodex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zenrodex.ui.HomeScreen

// 首页
internal class HomeRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        val onPickSutra = remember(nav) {
            // The id is appended to the route as given, so id abc navigates to sutra/abc.
            val pick: (String) -> Unit = { id ->
                nav.navigate("sutra/$id")
            }
            pick
        }
        val onOpenLesson = remember(nav) { HomeOpenLessonRef(nav) }
        HomeScreen(onPickSutra, onOpenLesson)
    }
}
