package com.zenrodex

import com.zenrodex.stubs.Host
import com.zenrodex.ui.Bridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun aLessonPlayedToItsEndIsMarkedAndTheNextOneFollows() {
        lateinit var activity: MainActivity
        app.launch().onActivity { activity = it }
        rule.waitForText("金刚经讲记")
        app.tap("金刚经讲记")
        rule.waitForText("善现启请分")
        app.tap("善现启请分")
        val web = app.lessonPage(activity)
        val (first, second, third) = Library.sutra("jingang")!!.playItems

        (shadowOf(web).getJavascriptInterface("zyBridge") as Bridge).post("play")
        rule.waitFor(30_000) { Progress.finished(second) }
        // Sequential mode goes on to the next lesson, which is the last.
        rule.waitFor { AppPlayer.current == third && Progress.finished(third) }
        // The mini player follows the lesson now playing.
        rule.waitForText("/ 00:06")
        assertFalse(Progress.finished(first))
        assertEquals(listOf(third.id, second.id), History.getEntries().take(2).map { it.id })
        assertTrue(AppPlayer.error == null)
        // The player's controller is connected to the playback service's session.
        rule.waitFor { Host.service!!.sessions.single().connectedControllers.isNotEmpty() }
    }
}
