/*
 * Follows the me tab from an empty history to a list of two entries, then reopens one from its
 * reading label and checks that the page restores the saved scroll. The scroll is set directly
 * through History.setScroll while the lesson is open, and a second entry is recorded without being
 * opened.
 */
package com.zenrodex

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun theMeTabListsRecentLessonsAndReopensOneWhereItWasLeft() {
        lateinit var activity: MainActivity
        app.launch().onActivity { activity = it }
        rule.waitForText("金刚经讲记")
        app.tap("我的", 0)
        rule.waitForText("还没有浏览记录")
        rule.onNodeWithText("登录 / 注册").assertExists()
        app.tap("去听法")
        rule.waitForText("大乘正宗分")

        // Open a lesson, read part of it, then find it on the me tab.
        app.tap("大乘正宗分")
        rule.waitFor { History.getEntries().isNotEmpty() }
        // The lesson is still open here, and the later record puts the other sutra's entry in
        // front.
        History.setScroll("jingang/2026-11-15", 0.5)
        History.record(Library.sutra("xinjing")!!.playItems[0])
        activity.onBackPressedDispatcher.onBackPressed()
        app.tap("我的", 0)
        rule.waitForText("全部 2 条")
        rule.onNodeWithText("观自在").assertExists()
        app.tap("读到 50%")
        // The reopened page must carry a restore value of 0.5, and reopening moves the entry back
        // ahead of the one recorded later.
        rule.waitFor { webViews(activity.window.decorView).any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("var zyRestore = 0.5;") == true } }
        assertTrue(History.getEntries().first().id == "jingang/2026-11-15")
    }
}
