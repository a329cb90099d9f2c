package com.zenrodex

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        rule.onNodeWithText("心经浅释").performClick()
        rule.onNodeWithContentDescription("全部下载").performClick()
        rule.waitFor(20_000) { Downloads.records.keys.containsAll(listOf("xinjing/2025-03-02", "xinjing/2025-03-09")) }
        rule.onNodeWithContentDescription("已全部下载").assertExists()
    }
}
