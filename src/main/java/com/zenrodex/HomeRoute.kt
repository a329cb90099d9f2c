package com.zenrodex

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import com.zenrodex.ui.ScreensKt

// 首页
internal class HomeRoute(private val nav: NavHostController) :
    kotlin.jvm.functions.Function4<
        androidx.compose.animation.AnimatedContentScope,
        androidx.navigation.NavBackStackEntry,
        androidx.compose.runtime.Composer,
        Int,
        Unit,
    > {
    /**
     * Remembered slots are untyped, so the casts below hold only while each slot keeps the
     * callback stored in its own group.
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
            "C116@4567L29,116@4598L12,116@4556L55:MainActivity.kt#t5qmyf"
        )
        // Trace start and end run only while tracing is active and must stay paired around the
        // body.
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventStart(
                -1350934054,
                changed,
                -1,
                "com.zenrodex.Root.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:116)"
            )
        }
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // A new callback is built only when nav is a different instance or the slot is still empty
        // on first composition.
        val pickChanged = composer.changedInstance(nav)
        var onPickSutra = composer.rememberedValue()
        if (pickChanged || onPickSutra === Composer.Empty) {
            // The id is put into the route as given, e.g. id "abc" navigates to "sutra/abc".
            val pick: (String) -> Unit = { id ->
                nav.navigate("sutra/$id")
            }
            onPickSutra = pick
            composer.updateRememberedValue(onPickSutra)
        }
        composer.endReplaceGroup()
        // Both groups share one key, so the slots match by position; swapping the groups would
        // hand each slot the other's callback and break the cast.
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val openChanged = composer.changedInstance(nav)
        var onOpenLesson = composer.rememberedValue()
        if (openChanged || onOpenLesson === Composer.Empty) {
            onOpenLesson = HomeOpenLessonRef(nav)
            composer.updateRememberedValue(onOpenLesson)
        }
        composer.endReplaceGroup()
        ScreensKt.HomeScreen(onPickSutra as (String) -> Unit, onOpenLesson as (String, String) -> Unit, composer, 0)
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventEnd()
        }
    }
}
