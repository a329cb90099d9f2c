/*
 * Builds the About screen's two callbacks from the shared NavHostController and hands them to
 * AboutScreen.
 */
package com.zenrodex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrodex.ui.AboutScreen

internal class AboutRoute(private val nav: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onPrivacy = remember(nav) { { -> nav.navigate("me/privacy") } }
        // The explicit () -> Unit type makes the lambda drop the Boolean that popBackStack
        // returns.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        AboutScreen(onPrivacy, onBack)
    }
}
