package com.zenrodex

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrodex.stubs.Host
import com.zenrodex.stubs.Service

// What the tests share: the stand-ins, the app's start, and waiting for text on screen.

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Stand-ins back to their stored data; the playback service bound as the host would. */
fun stubs() {
    Service.start().reset()
    Host.bindPlaybackService(app)
}

/** Starts the app as the launcher does, optionally past the privacy dialog. */
fun launch(agreed: Boolean = true): ActivityScenario<MainActivity> {
    stubs()
    if (agreed) Settings.agreePrivacy()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
