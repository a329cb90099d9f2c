/*
 * Taps download-all on the 心经浅释 page and waits until both of its lessons, keyed as sutra/date, are
 * in Downloads.records and the button reads as all downloaded.
 */
package com.zenrodex

import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SutraDownloadAllTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun downloadAllQueuesEveryLessonAndShowsDone() {
        app.launch()
        rule.waitForText("心经浅释")
        app.tap("心经浅释")
        app.tapLabel("全部下载")
        rule.waitFor(20_000) { Downloads.records.keys.containsAll(listOf("xinjing/2025-03-02", "xinjing/2025-03-09")) }
        rule.onNodeWithContentDescription("已全部下载").assertExists()
    }
}
