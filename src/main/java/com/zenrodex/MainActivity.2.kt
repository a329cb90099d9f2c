package com.zenrodex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zenrodex.ui.MiniPlayer
import com.zenrodex.ui.PlayerSheet
import com.zenrodex.ui.PrivacyDialog
import com.zenrodex.ui.PrivacyScreen
import com.zenrodex.ui.Ui
import com.zenrodex.ui.ZyIcons
import com.zenrodex.ui.zy

/**
 * Registration and the onLesson check both use this exact pattern, because destination.route holds
 * the pattern rather than the filled-in path.
 */
private const val LESSON_ROUTE = "lesson/{sutra}/{date}?scroll={scroll}"

/**
 * A getter, so the labels are built again on each access.
 */
private val tabs: List<Triple<String, String, ImageVector>>
    get() = listOf(
        Triple("home", L("首页"), ZyIcons.home),
        Triple("downloads", L("已下载"), ZyIcons.download),
        Triple("me", L("我的"), ZyIcons.person),
    )

@Composable
fun Root(onDecline: () -> Unit) {
    if (!Settings.privacyAgreed) {
        var showPrivacy by remember { mutableStateOf(false) }
        if (showPrivacy) PrivacyScreen(onBack = { showPrivacy = false })
        else {
            Box(Modifier.fillMaxSize().background(zy.bg))
            PrivacyDialog(onAgree = { Settings.agreePrivacy() }, onDecline = onDecline, onPrivacy = { showPrivacy = true })
        }
        // Nothing below, including the nav controller, is built until privacy is agreed.
        return
    }

    val nav = rememberNavController()

    fun openLesson(sutra: String, date: String) {
        nav.navigate("lesson/$sutra/$date")
    }

    fun openLessonAt(sutra: String, date: String, scroll: Double?) {
        // The query is added only for a non-null scroll, so a null value reaches the screen as an
        // absent argument.
        nav.navigate("lesson/$sutra/$date" + (if (scroll != null) "?scroll=$scroll" else ""))
    }

    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    val cur = AppPlayer.current
    // The mini player hides only while the playing lesson is the one shown and its card is on
    // screen.
    val showMini = cur != null && (Ui.visibleLesson != cur.id || !Ui.lessonCardVisible)
    val onLesson = route == LESSON_ROUTE

    Box(Modifier.fillMaxSize().background(zy.bg)) {
        Column(Modifier.fillMaxSize()) {
            NavHost(nav, "home", Modifier.weight(1f)) {
                composable("home") { homeScreen(nav) }
                composable("downloads") { downloadsScreen(nav) }
                composable("me") { meScreen(nav) }
                composable("me/settings") { settingsScreen(nav) }
                composable("me/appearance") { appearanceScreen(nav) }
                composable("me/font") { fontScreen(nav) }
                composable("me/play") { playScreen(nav) }
                composable("me/about") { aboutScreen(nav) }
                composable("me/privacy") { privacyScreen(nav) }
                composable("me/login") { loginScreen(nav) }
                composable("history") { historyScreen(nav) }
                composable("sutra/{id}") { sutraScreen(nav) }
                // Scroll is nullable so the lesson route still matches when openLesson leaves out
                // the query.
                composable(LESSON_ROUTE, listOf(navArgument("scroll") { nullable = true })) { lessonScreen(nav) }
            }
            // The tab bar is hidden on the lesson screen, so the mini player takes the
            // navigation-bar inset itself there.
            if (showMini) Box(Modifier.fillMaxWidth()
                .then(if (onLesson) Modifier.navigationBarsPadding() else Modifier),
                Alignment.Center) {
                MiniPlayer(onClick = { Ui.showPlayer = true })
            }
            if (!onLesson) TabBar(nav, route)
        }
        // Drawn after the column inside the Box so the sheet sits over it.
        if (Ui.showPlayer) PlayerSheet(onDismiss = { Ui.showPlayer = false }, onOpenLesson = { s, d -> openLesson(s, d) })
    }
}

fun goTab(nav: NavHostController, r: String) {
    nav.navigate(r) {
        // Popping to the start destination keeps tab switches from stacking up, and saveState with
        // restoreState brings back each tab's own sub-screens.
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true; restoreState = true
    }
}

@Composable
private fun TabBar(nav: NavHostController, route: String?) {
    // Sub-routes highlight the tab they belong to
    val cur = when {
        // A null route (no back-stack entry yet) counts as home.
        route == null || route.startsWith("sutra") -> "home"
        route == "history" || route.startsWith("me/") -> "me"
        else -> route
    }
    NavigationBar(containerColor = zy.bg) {
        tabs.forEach { (r, label, icon) ->
            NavigationBarItem(
                selected = cur == r, onClick = { goTab(nav, r) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = zy.accent, selectedTextColor = zy.accent,
                    indicatorColor = zy.surface,
                    unselectedIconColor = zy.muted, unselectedTextColor = zy.muted),
            )
        }
    }
}
