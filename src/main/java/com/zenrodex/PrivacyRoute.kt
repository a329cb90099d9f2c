/*
 * Shows PrivacyScreen, whose only callback pops the back stack and returns to whichever screen
 * navigated here.
 */
package com.zenrodex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrodex.ui.PrivacyScreen

internal class PrivacyRoute(private val nav: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The () -> Unit annotation discards popBackStack's Boolean result.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        PrivacyScreen(onBack)
    }
}
