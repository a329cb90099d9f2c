/*
 * Gives SettingsScreen a tab handler and a back callback, both remembered per NavHostController so
 * the screen receives stable function instances.
 */
package com.zenrodex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrodex.ui.SettingsScreen

internal class SettingsRoute(private val nav: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // "downloads" はタブ切替、それ以外は通常遷移
        val onTab = remember(nav) { { r: String -> if (r == "downloads") goTab(nav, r) else nav.navigate(r) } }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        SettingsScreen(onTab, onBack)
    }
}
