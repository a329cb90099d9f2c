/*
 * Runs the app's single activity and its Compose root, which blocks everything behind a privacy
 * agreement and then shows a navigation host with a mini player, a player sheet overlay and a
 * bottom tab bar. The activity waits for `Settings.privacyAgreed` before loading `Library`,
 * refreshes it while resumed, and saves `AppPlayer` progress on pause. `Root` decides what to draw
 * from shared state in `Settings`, `Ui` and `AppPlayer`. Navigation helpers build lesson routes
 * and switch tabs while keeping each tab's back stack.
 */
package com.zenrodex

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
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
import com.zenrodex.ui.ZyTheme
import com.zenrodex.ui.zy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ZyTheme { Root(::finish) } }
        // Wait until the user has agreed to the privacy terms, then load the library
        // and refresh it each time the activity reaches the resumed state.
        lifecycleScope.launch {
            snapshotFlow { Settings.privacyAgreed }.first { it }
            Library.load()
            // `repeatOnLifecycle` cancels the block when the activity drops below resumed and
            // restarts it on the next resume, so the refresh check runs once per resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Library.refreshIfStale()
            }
        }
    }
    override fun onPause() {
        super.onPause()
        // Progress is saved whenever the activity leaves the foreground, before any later stop or
        // process death.
        AppPlayer.saveProgress()
    }
}

/**
 * The query argument `scroll` is optional. `Root` compares the current destination against this
 * exact string to detect the lesson screen, so the pattern and that check must change together.
 */
private const val LESSON_ROUTE = "lesson/{sutra}/{date}?scroll={scroll}"

/**
 * The getter builds a new list on every read, so `L` is called again each time the tab bar
 * composes. Each first element must match a route registered in the `NavHost`.
 */
private val tabs: List<Triple<String, String, ImageVector>>
    get() = listOf(
        Triple("home", L("首页"), ZyIcons.home),
        Triple("downloads", L("已下载"), ZyIcons.download),
        Triple("me", L("我的"), ZyIcons.person),
    )

@Composable
fun Root(onDecline: () -> Unit) {
    // Returning early here means the nav controller and the main UI are only created after
    // agreement. `showPrivacy` switches between the full privacy text and the dialog drawn over a
    // blank background.
    if (!Settings.privacyAgreed) {
        var showPrivacy by remember { mutableStateOf(false) }
        if (showPrivacy) PrivacyScreen(onBack = { showPrivacy = false })
        else {
            Box(Modifier.fillMaxSize().background(zy.bg))
            PrivacyDialog(onAgree = { Settings.agreePrivacy() }, onDecline = onDecline, onPrivacy = { showPrivacy = true })
        }
        return
    }

    val nav = rememberNavController()

    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    val cur = AppPlayer.current
    // The mini player appears only when something is playing and that lesson is not on screen with
    // its card visible. For example, if the current id is `A` and the visible lesson is `A` with
    // its card shown, it stays hidden; if the card is scrolled away, it shows.
    val showMini = cur != null && (Ui.visibleLesson != cur.id || !Ui.lessonCardVisible)
    // On the lesson screen the tab bar is hidden, so the mini player adds its own navigation-bar
    // padding instead.
    val onLesson = route == LESSON_ROUTE

    Box(Modifier.fillMaxSize().background(zy.bg)) {
        Column(Modifier.fillMaxSize()) {
            // The weight gives the host whatever height is left after the mini player and tab bar
            // take theirs.
            NavHost(nav, "home", Modifier.weight(1f)) {
                composable("home") { HomeRoute(nav).Content(this, it) }
                composable("downloads") { DownloadsRoute(nav).Content(this, it) }
                composable("me") { MeRoute(nav).Content(this, it) }
                composable("me/settings") { SettingsRoute(nav).Content(this, it) }
                composable("me/appearance") { AppearanceRoute(nav).Content(this, it) }
                composable("me/font") { FontRoute(nav).Content(this, it) }
                composable("me/play") { PlaySettingsRoute(nav).Content(this, it) }
                composable("me/about") { AboutRoute(nav).Content(this, it) }
                composable("me/privacy") { PrivacyRoute(nav).Content(this, it) }
                composable("me/login") { LoginRoute(nav).Content(this, it) }
                composable("history") { HistoryRoute(nav).Content(this, it) }
                composable("sutra/{id}") { SutraRoute(nav).Content(this, it) }
                // `scroll` is marked nullable so that a plain `lesson/x/y` route, as built by
                // `openLesson`, still matches this destination.
                composable(LESSON_ROUTE, listOf(navArgument("scroll") { nullable = true })) { LessonRoute(nav).Content(this, it) }
            }
            if (showMini) Box(Modifier.fillMaxWidth()
                .then(if (onLesson) Modifier.navigationBarsPadding() else Modifier),
                Alignment.Center) {
                MiniPlayer(open = { Ui.showPlayer = true })
            }
            if (!onLesson) TabBar(nav, route)
        }
        // The sheet is drawn after the `Column` inside the `Box`, so it overlays the host, the
        // mini player and the tab bar.
        if (Ui.showPlayer) PlayerSheet(dismiss = { Ui.showPlayer = false }, openLesson = { s, d -> openLesson(nav, s, d) })
    }
}

fun openLesson(nav: NavHostController, sutra: String, date: String) {
    nav.navigate("lesson/$sutra/$date")
}

fun openLessonAt(nav: NavHostController, sutra: String, date: String, scroll: Double?) {
    // The query is appended only for a non-null value. For example, `scroll` 0.5 gives
    // `lesson/a/b?scroll=0.5`, and null gives `lesson/a/b`.
    nav.navigate("lesson/$sutra/$date" + (if (scroll != null) "?scroll=$scroll" else ""))
}

fun goTab(nav: NavHostController, r: String) {
    // Popping to the start destination with `saveState`, then restoring, keeps each tab's own
    // stack across switches. `launchSingleTop` stops re-tapping the current tab from pushing a
    // duplicate.
    nav.navigate(r) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true; restoreState = true
    }
}

@Composable
private fun TabBar(nav: NavHostController, route: String?) {
    // Sub-routes highlight the tab they belong to
    val cur = when {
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
