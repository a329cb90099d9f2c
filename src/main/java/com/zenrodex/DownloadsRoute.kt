package com.zenrodex

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import com.zenrodex.ui.ScreensKt

// 离线缓存管理
internal class DownloadsRoute(private val nav: NavHostController) :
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
            "C117@4672L12,117@4656L29:MainActivity.kt#t5qmyf"
        )
        // Trace start and end run only while tracing is active and must stay paired.
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventStart(
                -1932765693,
                changed,
                -1,
                "com.zenrodex.Root.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:117)"
            )
        }
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // The reference is recreated only when nav changes identity or the slot is empty, so
        // DownloadsScreen gets a stable callback.
        val openChanged = composer.changedInstance(nav)
        var onOpenLesson = composer.rememberedValue()
        if (openChanged || onOpenLesson === Composer.Empty) {
            onOpenLesson = DownloadsOpenLessonRef(nav)
            composer.updateRememberedValue(onOpenLesson)
        }
        composer.endReplaceGroup()
        // This route has only one remember group, so the cast depends on that single slot holding
        // the reference.
        ScreensKt.DownloadsScreen(onOpenLesson as (String, String) -> Unit, composer, 0)
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventEnd()
        }
    }
}
