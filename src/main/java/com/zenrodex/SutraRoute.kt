package com.zenrodex

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import com.zenrodex.ui.ScreensKt

// 经书（参数 id）
internal class SutraRoute(private val nav: NavHostController) :
    kotlin.jvm.functions.Function4<
        androidx.compose.animation.AnimatedContentScope,
        androidx.navigation.NavBackStackEntry,
        androidx.compose.runtime.Composer,
        Int,
        Unit,
    > {
    /**
     * The casts at the SutraScreen call rely on the slot order: the open-lesson reference first,
     * then back.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
        composer: androidx.compose.runtime.Composer,
        changed: Int,
    ) {
        androidx.compose.runtime.ComposerKt.sourceInformation(
            composer,
            "C134@5962L12,134@5976L22,134@5913L85:MainActivity.kt#t5qmyf"
        )
        // Trace start and end run only while tracing is active and must stay paired.
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventStart(
                -2051129969,
                changed,
                -1,
                "com.zenrodex.Root.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:134)"
            )
        }
        // A missing arguments bundle or a missing id both give "", so SutraScreen always gets a
        // non-null String, and an empty id reaches it unchanged.
        val sutraId = entry.arguments?.getString("id")
            ?: ""
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // The id is read outside the remember groups, so a new id reaches SutraScreen without
        // rebuilding the callbacks; they depend only on nav.
        val openChanged = composer.changedInstance(nav)
        var onOpenLesson = composer.rememberedValue()
        if (openChanged || onOpenLesson === Composer.Empty) {
            onOpenLesson = SutraOpenLessonRef(nav)
            composer.updateRememberedValue(onOpenLesson)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val backChanged = composer.changedInstance(nav)
        var onBack = composer.rememberedValue()
        if (backChanged || onBack === Composer.Empty) {
            // The Boolean from popBackStack is dropped; with nothing to pop, back has no effect.
            val back: () -> Unit = { nav.popBackStack() }
            onBack = back
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()
        // sutraId comes first and is the only value not remembered; it is read again on every
        // composition.
        ScreensKt.SutraScreen(sutraId, onOpenLesson as (String, String) -> Unit, onBack as () -> Unit, composer, 0)
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventEnd()
        }
    }
}
