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
class AppStartTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun agreeingToPrivacyLoadsTheCatalogAndIsRemembered() {
        app.launch(agreed = false)
        rule.waitForText("不同意")
        // Nothing behind the dialog is built or loaded yet.
        assertTrue(Service.requests.none { it.endsWith("sutras.json") })
        app.tap("查看隐私政策")
        app.tapLabel("返回")
        app.tap("同意")
        rule.waitForText("金刚经讲记")
        rule.onNodeWithText("心经浅释").assertExists()
        assertTrue(app.context.getSharedPreferences("settings", 0).getBoolean("privacyAgreed2", false))

        // A second start goes straight to home.
        app.launch(agreed = false)
        rule.waitForText("金刚经讲记")
        rule.onNodeWithText("不同意").assertDoesNotExist()
    }

    @Test
    fun decliningClosesTheApp() {
        var activity: MainActivity? = null
        app.launch(agreed = false).onActivity { activity = it }
        rule.waitForText("不同意")
        app.tap("不同意")
        assertTrue(activity!!.isFinishing)
        assertEquals(false, Settings.privacyAgreed)
    }
}
