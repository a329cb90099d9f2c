/*
 * Drives the app through its UI to download one lesson, then checks the stored record, the
 * downloads tab summary and offline playback. The record's byte count must equal the audio file
 * size plus the size of the lesson's stored data. Offline, the player must load a file URI rather
 * than a network one.
 */
package com.zenrodex

import androidx.compose.ui.test.onNodeWithText
import com.zenrodex.stubs.Service
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun aDownloadedLessonIsOnTheDownloadsTabAndPlaysOffline() {
        // Captured from the launched scenario so lessonPage can find the web view in this
        // activity.
        lateinit var activity: MainActivity
        app.launch().onActivity { activity = it }
        rule.waitForText("金刚经讲记")
        app.tap("金刚经讲记")
        rule.waitForText("善现启请分")
        // Newest first: the second row is 善现启请分.
        app.tapLabel("下载", 1)
        val item = Library.sutra("jingang")!!.playItems[1]
        rule.waitFor { Downloads.isDownloaded(item) }
        val record = Downloads.records.getValue(item.id)
        assertEquals("jingang/2026-11-08.wav", record.audioKey)
        // The byte total counts both the audio and the lesson data stored for the same lesson.
        assertEquals(Store.size(record.audioKey!!) + Store.size(Library.dataPath("jingang", "2026-11-08")), record.bytes)

        app.tap("已下载", 0)
        // The tab summary formats that same byte total with Format.size.
        rule.waitForText("1 讲 · ${Format.size(record.bytes)}")
        rule.onNodeWithText("自动下载新的一讲").assertExists()

        // Off line, the saved lesson still opens and plays from its file.
        Service.online = false
        app.tap("善现启请分")
        app.lessonPage(activity)
        AppPlayer.play(item, emptyList())
        rule.waitFor { Progress.finished(item) }
        // The current media item's URI must use the file scheme, so playback reads the saved audio
        // and not the network.
        assertTrue(AppPlayer.exo.currentMediaItem!!.localConfiguration!!.uri.scheme == "file")
    }
}
