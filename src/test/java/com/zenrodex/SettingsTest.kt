package com.zenrodex

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    private fun openSettings() {
        rule.waitForText("金刚经讲记")
        rule.onAllNodesWithText("我的")[0].performClick()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.waitForText("关于在音闻")
    }

    @Test
    fun changesShowOnTheSettingsRowsAndLastAcrossARestart() {
        app.launch()
        openSettings()
        rule.onNodeWithText("跟随系统").assertExists()
        rule.onNodeWithText("1× · 顺序播放").assertExists()
        rule.onNodeWithText("1.0.11").assertExists()

        rule.onNodeWithText("外观").performClick()
        rule.onNodeWithText("深色").performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        back()
        rule.onNodeWithText("字体大小").performClick()
        rule.onNodeWithText("大号").performClick()
        back()
        rule.onNodeWithText("播放").performClick()
        rule.onNodeWithText("1.5×").performClick()
        rule.onNodeWithText("列表循环").performClick()
        back()
        rule.waitForText("1.5× · 列表循环")
        rule.onNodeWithText("深色").assertExists()
        rule.onNodeWithText("大号").assertExists()

        // A new process reads the same choices back.
        Settings.init(appContext)
        AppPlayer.init(appContext)
        app.launch()
        openSettings()
        rule.onNodeWithText("1.5× · 列表循环").assertExists()
        rule.onNodeWithText("深色").assertExists()
        rule.onNodeWithText("大号").assertExists()

        rule.onNodeWithText("0 讲 · 0 B").performClick()
        rule.waitForText("翻译、讲解文字会一起保存")
    }
}
