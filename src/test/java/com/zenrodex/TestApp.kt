package com.zenrodex

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrodex.stubs.Host
import com.zenrodex.stubs.Service
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

// What the tests share: the stand-ins, the app's start, and waiting on the main looper.

val appContext: Application get() = ApplicationProvider.getApplicationContext()

/** Stand-ins back to their stored data; the playback service bound as the host would. */
fun stubs() {
    Service.start().reset()
    Host.bindPlaybackService(appContext)
}

/**
 * The compose test rule plus the app's start: [launch] starts MainActivity as the launcher does,
 * and the activity is closed when the test ends.
 */
class AppRule : TestRule {
    val compose = createEmptyComposeRule()
    val context: Application get() = appContext
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(agreed: Boolean = true, before: () -> Unit = {}): ActivityScenario<MainActivity> {
        scenario?.close()
        stubs()
        if (agreed) Settings.agreePrivacy()
        before()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            try { base.evaluate() } finally { scenario?.close() }
        }
    }, description)
}

/** Waits as time passes on a device: the main looper's clock moves on while the condition is false. */
fun ComposeTestRule.waitFor(timeout: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeout ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        waitForIdle()
        Thread.sleep(2)
    }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) =
    waitFor(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun webViews(v: View): List<WebView> =
    if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

/** Waits for the lesson page to be loaded into its WebView, which it gives back. */
fun AppRule.lessonPage(activity: Activity): WebView {
    compose.waitFor { webViews(activity.window.decorView).any { shadowOf(it).lastLoadDataWithBaseURL != null } }
    return webViews(activity.window.decorView).first()
}

/** Runs app code that hops between the main thread and IO, turning the main looper until it ends. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> onMain(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.Main) { block() }
    val end = System.currentTimeMillis() + 20_000
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
    return job.getCompleted()
}
