package com.zenrodex

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrodex.stubs.Host
import com.zenrodex.stubs.Service
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.test.StandardTestDispatcher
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
class AppRule(mainEffects: Boolean = false) : TestRule {
    // With mainEffects, composition coroutines resume on the main thread, as on a device, not
    // where IO finished: their dispatcher runs whenever the test waits for the UI to be idle.
    @OptIn(ExperimentalTestApi::class)
    val compose = if (!mainEffects) createEmptyComposeRule() else createEmptyComposeRule(effects).apply {
        registerIdlingResource(object : IdlingResource {
            override val isIdleNow: Boolean get() = true.also { effects.scheduler.runCurrent() }
        })
    }
    val context: Application get() = appContext
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(agreed: Boolean = true, before: () -> Unit = {}): ActivityScenario<MainActivity> {
        scenario?.close()
        stubs()
        if (agreed) Settings.agreePrivacy()
        before()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** Waits for the node with this text (the index-th of several), then taps it. */
    fun tap(text: String, index: Int = 0) {
        compose.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > index }
        compose.onAllNodesWithText(text)[index].performClick()
    }

    /** Waits for the node with this content description, then taps it. */
    fun tapLabel(label: String, index: Int = 0) {
        compose.waitFor { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().size > index }
        compose.onAllNodesWithContentDescription(label)[index].performClick()
    }

    /** Waits for the field showing this text, then types into it. */
    fun type(field: String, text: String) {
        compose.waitFor { compose.onAllNodesWithText(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(field).performTextInput(text)
    }

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            try { base.evaluate() } finally { scenario?.close() }
        }
    }, description)
}

val effects = StandardTestDispatcher()

/** Waits as time passes on a device: the main looper's clock moves on while the condition is false. */
fun ComposeTestRule.waitFor(timeout: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeout ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        effects.scheduler.advanceTimeBy(20)
        effects.scheduler.runCurrent()
        waitForIdle()
        Thread.sleep(2)
    }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) =
    waitFor(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun webViews(v: View): List<WebView> =
    if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

/** WebViews in every window now showing, dialogs included. */
fun allWebViews(): List<WebView> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
    return views.filterIsInstance<View>().flatMap { webViews(it) }.filter { !shadowOf(it).wasDestroyCalled() }
}

/** Answers the captcha page as its script would, through the interface the app registered. */
fun answerCaptcha(vararg messages: String) {
    val web = allWebViews().first { shadowOf(it).getJavascriptInterface("ZyCaptcha") != null }
    val bridge = shadowOf(web).getJavascriptInterface("ZyCaptcha")
    messages.forEach { bridge.javaClass.getMethod("post", String::class.java).invoke(bridge, it) }
}

/** Waits for the lesson page to be loaded into its WebView, which it gives back. */
fun AppRule.lessonPage(activity: Activity): WebView {
    compose.waitFor { webViews(activity.window.decorView).any { shadowOf(it).lastLoadDataWithBaseURL != null } }
    return webViews(activity.window.decorView).first()
}

/** Turns the main looper, as time passes, until the condition holds. */
fun idle(until: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!until()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(2)
    }
}

/** Runs app code that hops between the main thread and IO, turning the main looper until it ends. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> onMain(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.Main) { block() }
    idle { job.isCompleted }
    return job.getCompleted()
}
