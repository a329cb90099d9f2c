package com.zenrodex

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        rule.onNodeWithText("金刚经讲记").performClick()
        rule.waitForText("善现启请分")
        rule.onNodeWithText("善现启请分").performClick()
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
    }
}
