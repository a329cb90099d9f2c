package com.zenrodex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zenrodex.ui.LoginScreen

// 登录页（登录成功后返回首页 Tab）
internal class LoginRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // 相当于 remember(nav)：nav 未变时复用上次创建的回调
        // All three callbacks are rebuilt only when nav changes identity, so
        // LoginScreen gets stable lambdas across recompositions.
        val onBack = remember(nav) {
            // The Boolean from popBackStack is dropped, so back does nothing more when there is
            // nothing to pop.
            val back: () -> Unit = { nav.popBackStack() }
            back
        }
        val onPrivacy = remember(nav) {
            // Opens the privacy page on top of login, so going back from it returns to login.
            val privacy: () -> Unit = { nav.navigate("me/privacy") }
            privacy
        }
        val onLoggedIn = remember(nav) {
            // The login entry is popped before goTab runs, so goTab works on a stack that no
            // longer holds login.
            val loggedIn: () -> Unit = {
                nav.popBackStack()
                goTab(nav, "home")
            }
            loggedIn
        }
        // Arguments are positional: back, privacy, then logged-in; swapping them compiles but
        // wires the wrong actions.
        LoginScreen(onBack, onPrivacy, onLoggedIn)
    }
}
