package com.zenrodex

import com.zenrodex.stubs.Service
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogSyncTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun aCachedMemberSutraLeftOutOfTheCatalogStillOpensOffline() {
        lateinit var activity: MainActivity
        app.launch { Member.save(Service.token("13812345678")) }.onActivity { activity = it }
        app.tap("楞严经会员讲座")
        app.tap("十番显见")
        app.lessonPage(activity)
        assertEquals(setOf("lengyan"), MemberCache.known().keys)

        Service.drop("lengyan")
        onMain { Library.load() }
        assertEquals(setOf("lengyan"), Library.retained)
        app.tapLabel("返回")
        app.tapLabel("返回")
        rule.waitForText("1 讲 · 连载中")

        Service.online = false
        app.tap("楞严经会员讲座")
        rule.waitForText("十番显见")
        rule.onNodeWithText("七处征心").assertDoesNotExist()
        app.tap("十番显见")
        rule.waitFor { webViews(activity.window.decorView).any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("见性是心") == true } }
    }
}
