package com.zenrodex

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import com.zenrodex.ui.LoginKt

// 登录页（登录成功后返回首页 Tab）
internal class LoginRoute(private val nav: NavHostController) :
    kotlin.jvm.functions.Function4<
        androidx.compose.animation.AnimatedContentScope,
        androidx.navigation.NavBackStackEntry,
        androidx.compose.runtime.Composer,
        Int,
        Unit,
    > {
    /**
     * The casts at the LoginScreen call rely on the three remember groups keeping this order,
     * since they share one key.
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
            "C130@5616L22,130@5650L30,130@5693L42,130@5597L139:MainActivity.kt#t5qmyf"
        )
        // Trace start and end run only while tracing is active and must stay paired.
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventStart(
                1922939999,
                changed,
                -1,
                "com.zenrodex.Root.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:130)"
            )
        }
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // All three callbacks are rebuilt only when nav changes identity or a slot is empty, so
        // LoginScreen gets stable lambdas across recompositions.
        val backChanged = composer.changedInstance(nav)
        var onBack = composer.rememberedValue()
        if (backChanged || onBack === Composer.Empty) {
            // The Boolean from popBackStack is dropped, so back does nothing more when there is
            // nothing to pop.
            val back: () -> Unit = { nav.popBackStack() }
            onBack = back
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val privacyChanged = composer.changedInstance(nav)
        var onPrivacy = composer.rememberedValue()
        if (privacyChanged || onPrivacy === Composer.Empty) {
            // Opens the privacy page on top of login, so going back from it returns to login.
            val privacy: () -> Unit = { nav.navigate("me/privacy") }
            onPrivacy = privacy
            composer.updateRememberedValue(onPrivacy)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(5004770)
        androidx.compose.runtime.ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val loggedInChanged = composer.changedInstance(nav)
        var onLoggedIn = composer.rememberedValue()
        if (loggedInChanged || onLoggedIn === Composer.Empty) {
            // The login entry is popped before goTab runs, so goTab works on a stack that no
            // longer holds login.
            val loggedIn: () -> Unit = {
                nav.popBackStack()
                MainActivityKt.goTab(nav, "home")
            }
            onLoggedIn = loggedIn
            composer.updateRememberedValue(onLoggedIn)
        }
        composer.endReplaceGroup()
        // Arguments are positional: back, privacy, then logged-in; swapping them compiles but
        // wires the wrong actions.
        LoginKt.LoginScreen(onBack as () -> Unit, onPrivacy as () -> Unit, onLoggedIn as () -> Unit, composer, 0)
        if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
            androidx.compose.runtime.ComposerKt.traceEventEnd()
        }
    }
}
