/*
 * Covers catalog loading on the home screen. An offline launch shows the no-network error and
 * retry recovers. It also checks lesson numbering in Sutra.playItems, and that refreshIfStale
 * skips a recent load and keeps the catalog when a later refresh fails.
 */
package com.zenrodex

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import com.zenrodex.stubs.Service
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeSutraTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun homeShowsTheErrorAndRetryLoadsTheCatalog() {
        // The block runs before launch, so the very first load finds the service offline.
        app.launch { Service.online = false }
        rule.waitForText("没有网络连接")
        Service.online = true
        app.tap("重试")
        rule.waitFor { Library.error == null && Library.sutras.isNotEmpty() }
        rule.waitForText("金刚经讲记")
        rule.onNodeWithText("重试").assertDoesNotExist()
    }

    @Test
    fun lessonNumbersComeFromTheSutraOrTheirPosition() {
        // Without lessonNumbers each lesson is numbered by its position from 1. A map entry
        // overrides one lesson's number, and the id joins the sutra id and the date with a slash.
        // The first ref's third value is 0, and its item reports no audio.
        val refs = listOf(LessonRef("a", "A", 0), LessonRef("b", "B", 10))
        val plain = Sutra("s", "S", status = "ongoing", lessons = refs)
        assertEquals(listOf(1, 2), plain.playItems.map { it.number })
        val numbered = plain.copy(lessonNumbers = mapOf("b" to 7))
        assertEquals(listOf(1, 7), numbered.playItems.map { it.number })
        assertEquals("s/b", numbered.playItems[1].id)
        assertFalse(numbered.playItems[0].hasAudio)
    }

    @Test
    fun aFailedRefreshKeepsTheCatalogAndRefreshIfStaleWaitsHalfAnHour() {
        stubs()
        onMain { Library.load() }
        assertEquals(listOf("jingang", "xinjing"), Library.sutras.map { it.id })
        // Counts catalog requests, so a skipped refresh shows up as no new request.
        val loads = { Service.requests.count { it.endsWith("/sutras.json") } }
        val before = loads()
        onMain { Library.refreshIfStale() }
        assertEquals(before, loads())

        // Off line with no stored copy, the refresh fails.
        Service.online = false
        // Deleting the store removes any copy the refresh could fall back to. Advancing the main
        // looper's clock by 31 minutes makes the last load stale.
        Store.root.deleteRecursively()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        onMain { Library.refreshIfStale() }
        // The previous catalog stays in place while the error is set.
        assertEquals(listOf("jingang", "xinjing"), Library.sutras.map { it.id })
        assertTrue(Library.error!!.contains("没有网络连接"))
    }
}
