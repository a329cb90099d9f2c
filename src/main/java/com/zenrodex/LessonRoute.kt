package com.zenrodex

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import com.zenrodex.ui.LessonKt

// 一课经文（参数 sutra/date/scroll）
internal class LessonRoute(private val nav: NavHostController) :
    kotlin.jvm.functions.Function4<
        androidx.compose.animation.AnimatedContentScope,
        androidx.navigation.NavBackStackEntry,
        androidx.compose.runtime.Composer,
        Int,
        Unit,
    > {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
        composer: androidx.compose.runtime.Composer,
        changed: Int,
    ) {
        androidx.compose.runtime.ComposerKt.sourceInformation(
            composer,
            "C139@6332L22,138@6187L167:MainActivity.kt#t5qmyf"
        )
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventStart(
                1355799790,
                changed,
                -1,
                "com.zenrodex.Root.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:137)"
            )
        }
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
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val backChanged = composer.changedInstance(nav)
        var onBack = composer.rememberedValue()
        // Only back is remembered; the route values are passed fresh, so a new entry's arguments
        // still reach LessonScreen.
        if (backChanged || onBack === Composer.Empty) {
            val back: () -> Unit = { nav.popBackStack() }
            onBack = back
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()
        // Argument order is sutra, date, then scroll, matching the route parameters.
        LessonKt.LessonScreen(sutraId, date, jumpScroll, onBack as () -> Unit, composer, 0, 0)
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventEnd()
        }
    }
}
