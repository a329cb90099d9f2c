package com.zenrodex

import androidx.compose.ui.test.onNodeWithText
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
        app.tap("我的", 0)
        app.tapLabel("设置")
        app.tap("关于在音闻")
        rule.waitForText("版本 1.0.11 (14)")
        rule.onNodeWithText("在音闻").assertExists()

        app.tap("隐私政策")
        rule.waitFor { webViews(activity.window.decorView).isNotEmpty() }
        assertEquals(Api.privacy, shadowOf(webViews(activity.window.decorView)[0]).lastLoadedUrl)
        app.tapLabel("返回")
        rule.waitForText("版本 1.0.11 (14)")
    }
}
