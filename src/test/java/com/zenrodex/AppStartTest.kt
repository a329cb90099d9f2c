package com.zenrodex

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun agreeingToPrivacyLoadsTheCatalogOnHome() {
        launch(agreed = false)
        rule.waitForText("不同意")
        rule.onNodeWithText("同意").performClick()
        rule.waitForText("金刚经讲记")
        rule.onNodeWithText("心经浅释").assertExists()
        assertTrue(Settings.privacyAgreed)
    }
}
