package com.zenrodex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zenrodex.ui.HistoryScreen

// 浏览历史
internal class HistoryRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        // The reference is recreated only when nav changes identity, so
        // HistoryScreen keeps the same open callback between recompositions.
        val onOpen = remember(nav) { HistoryOpenLessonAtRef(nav) }
        // The Boolean from popBackStack is dropped; with nothing to pop, back has no effect.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // HistoryScreen's open callback takes a nullable scroll, unlike the two-argument
        // openLesson used by the other screens.
        HistoryScreen(onOpen, onBack)
    }
}
