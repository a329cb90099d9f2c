package com.zenrodex

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun aboutShowsTheVersionAndThePrivacyPage() {
        lateinit var activity: MainActivity
        app.launch().onActivity { activity = it }
        rule.waitForText("金刚经讲记")
        rule.onAllNodesWithText("我的")[0].performClick()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("关于在音闻").performClick()
        rule.waitForText("版本 1.0.11 (14)")
        rule.onNodeWithText("在音闻").assertExists()

        rule.onNodeWithText("隐私政策").performClick()
        rule.waitFor { webViews(activity.window.decorView).isNotEmpty() }
        assertEquals(Api.privacy, shadowOf(webViews(activity.window.decorView)[0]).lastLoadedUrl)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("版本 1.0.11 (14)")
    }
}
