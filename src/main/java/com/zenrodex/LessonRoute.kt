package com.zenrodex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zenrodex.ui.LessonScreen

// 一课经文（参数 sutra/date/scroll）
internal class LessonRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // Arguments are read again on each composition; a missing bundle makes all three values
        // fall back below.
        val args = entry.arguments
        // A missing sutra or date gives "", so LessonScreen always gets non-null Strings.
        val sutraId = args?.getString("sutra")
            ?: ""
        val date = args?.getString("date")
            ?: ""
        // scroll is optional: missing or unparsable text gives null, e.g. "12.5" gives 12.5 and
        // "abc" gives null.
        val jumpScroll = args?.getString("scroll")?.toDoubleOrNull()
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        // Only back is remembered; the route values are passed fresh, so a new entry's arguments
        // still reach LessonScreen.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Argument order is sutra, date, then scroll, matching the route parameters.
        LessonScreen(sutraId, date, jumpScroll, onBack)
    }
}
