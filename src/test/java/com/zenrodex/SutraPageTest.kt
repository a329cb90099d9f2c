package com.zenrodex

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenrodex.ui.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SutraPageTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun sutraPageListsNewestFirstTogglesOrderAndOpensALesson() {
        app.launch()
        rule.waitForText("金刚经讲记")
        rule.onNodeWithText("金刚经讲记").performClick()
        rule.waitForText("逐句讲解")
        assertTrue(top("大乘正宗分") < top("法会因由分"))
        rule.onNodeWithText("倒序").performClick()
        rule.waitForText("正序")
        assertTrue(top("法会因由分") < top("大乘正宗分"))
        assertTrue(Settings.lessonsAscending)

        rule.onNodeWithText("法会因由分").performClick()
        rule.waitFor { History.getEntries().any { it.id == "jingang/2026-11-01" } }
        assertEquals("jingang/2026-11-01", Ui.visibleLesson)
    }
}
