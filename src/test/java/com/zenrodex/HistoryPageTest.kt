/*
 * Walks the history page. It seeds three entries across two sutras, opens the full list, filters
 * by one sutra, deletes that sutra's only row in edit mode and then clears everything. The entries
 * are recorded directly through History.record after the catalog loads, so the page reads them
 * without any lesson being opened.
 */
package com.zenrodex

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryPageTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun theHistoryPageFiltersEditsAndClears() {
        app.launch()
        rule.waitForText("金刚经讲记")
        val jingang = Library.sutra("jingang")!!.playItems
        val xinjing = Library.sutra("xinjing")!!.playItems
        // Recording order matters because the list is newest first: after the deletion, the
        // remaining ids run second item, then first.
        listOf(jingang[0], jingang[1], xinjing[1]).forEach { History.record(it) }
        app.tap("我的", 0)
        app.tap("全部 3 条")
        rule.waitForText("今天")
        rule.onNodeWithText("— 已到底 · 共 3 条记录 —").assertExists()

        // The filter appears because the rows span two sutras.
        app.tap("全部经典")
        app.tap("心经浅释")
        // Choosing the filter hides the other sutra's rows.
        rule.waitFor { rule.onAllNodesWithText("法会因由分").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("色即是空").assertExists()

        // Deleting the filtered sutra's last row falls back to all rows.
        app.tap("编辑")
        app.tap("全选")
        rule.onNodeWithText("已选 1 条").assertExists()
        app.tap("删除")
        rule.waitForText("法会因由分")
        // Deleting the only row under the filter leaves the two rows of the other sutra, newest
        // first.
        assertEquals(listOf(jingang[1].id, jingang[0].id), History.getEntries().map { it.id })
        app.tap("完成")

        app.tap("全部清空")
        app.tap("清空")
        rule.waitForText("还没有浏览记录。")
        assertTrue(History.getEntries().isEmpty())
    }
}
