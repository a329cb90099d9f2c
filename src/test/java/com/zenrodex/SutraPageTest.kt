/*
 * Opens the 金刚经讲记 page and checks that it survives a tab switch. It then checks that its lesson
 * list flips order with the sort button, with the choice saved in Settings. Last, it checks that
 * tapping a lesson records it in History and shows it.
 */
package com.zenrodex

import androidx.compose.ui.test.onNodeWithText
import com.zenrodex.ui.Ui
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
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

    /**
     * A smaller top in root coordinates is higher on screen, so comparing two lessons' tops gives
     * their order in the list.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun sutraPageListsNewestFirstTogglesOrderAndOpensALesson() {
        app.launch()
        rule.waitForText("金刚经讲记")
        app.tap("金刚经讲记")
        rule.waitForText("逐句讲解")
        // The home tab stays lit on a sutra page, and coming back to it restores the page.
        rule.onNode(isSelected() and hasText("首页")).assertExists()
        app.tap("我的", 0)
        rule.waitForText("还没有浏览记录")
        app.tap("首页", 0)
        rule.waitForText("逐句讲解")
        assertTrue(top("大乘正宗分") < top("法会因由分"))
        app.tap("倒序")
        rule.waitForText("正序")
        assertTrue(top("法会因由分") < top("大乘正宗分"))
        assertTrue(Settings.lessonsAscending)

        app.tap("法会因由分")
        rule.waitFor { History.getEntries().any { it.id == "jingang/2026-11-01" } }
        assertEquals("jingang/2026-11-01", Ui.visibleLesson)
    }
}
