package com.zenrodex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zenrodex.ui.DownloadsScreen

// 离线缓存管理
internal class DownloadsRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        // The reference is recreated only when nav changes identity, so
        // DownloadsScreen gets a stable callback.
        val onOpenLesson = remember(nav) { DownloadsOpenLessonRef(nav) }
        DownloadsScreen(onOpenLesson)
    }
}
