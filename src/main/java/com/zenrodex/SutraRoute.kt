package com.zenrodex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zenrodex.ui.SutraScreen

// 经书（参数 id）
internal class SutraRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // A missing arguments bundle or a missing id both give "", so SutraScreen always gets a
        // non-null String, and an empty id reaches it unchanged.
        val sutraId = entry.arguments?.getString("id")
            ?: ""
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        // The id is read outside remember, so a new id reaches SutraScreen without
        // rebuilding the callbacks; they depend only on nav.
        val onOpenLesson = remember(nav) { SutraOpenLessonRef(nav) }
        // The Boolean from popBackStack is dropped; with nothing to pop, back has no effect.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // sutraId comes first and is the only value not remembered; it is read again on every
        // composition.
        SutraScreen(sutraId, onOpenLesson, onBack)
    }
}
