package com.zenrodex

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import com.zenrodex.ui.MeKt

// 浏览历史
internal class HistoryRoute(private val nav: NavHostController) :
    kotlin.jvm.functions.Function4<
        androidx.compose.animation.AnimatedContentScope,
        androidx.navigation.NavBackStackEntry,
        androidx.compose.runtime.Composer,
        Int,
        Unit,
    > {
    /**
     * The casts at the HistoryScreen call rely on the slot order: the open callback first, then
     * back.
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
            "C132@5809L14,132@5825L22,132@5795L52:MainActivity.kt#t5qmyf"
        )
        // Trace start and end run only while tracing is active and must stay paired.
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventStart(
                -447131397,
                changed,
                -1,
                "com.zenrodex.Root.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:132)"
            )
        }
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // The reference is recreated only when nav changes identity or the slot is empty, so
        // HistoryScreen keeps the same open callback between recompositions.
        val openChanged = composer.changedInstance(nav)
        var onOpen = composer.rememberedValue()
        if (openChanged || onOpen === Composer.Empty) {
            onOpen = HistoryOpenLessonAtRef(nav)
            composer.updateRememberedValue(onOpen)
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
        // HistoryScreen's open callback takes a nullable scroll, unlike the two-argument
        // openLesson used by the other screens.
        MeKt.HistoryScreen(onOpen as (String, String, Double?) -> Unit, onBack as () -> Unit, composer, 0)
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventEnd()
        }
    }
}
