/*
 * Changes the theme, font size, playback rate and play mode on the settings pages, then checks the
 * summaries shown on the rows. It then re-initialises Settings and AppPlayer and relaunches, to
 * see those choices and the chosen language read back.
 */
package com.zenrodex

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    private fun back() = app.tapLabel("返回")

    private fun openSettings() {
        rule.waitForText("金刚经讲记")
        app.tap("我的", 0)
        app.tapLabel("设置")
        rule.waitForText("关于在音闻")
    }

    /**
     * The play row shows rate and mode together, joined by a dot, so this one text checks both
     * choices.
     */
    private fun rowsShowTheChoices() {
        rule.waitForText("1.5× · 列表循环")
        rule.onNodeWithText("深色").assertExists()
        rule.onNodeWithText("大号").assertExists()
    }

    @Test
    fun changesShowOnTheSettingsRowsAndLastAcrossARestart() {
        app.launch()
        openSettings()
        rule.onNodeWithText("跟随系统").assertExists()
        rule.onNodeWithText("1× · 顺序播放").assertExists()
        rule.onNodeWithText("1.0.11").assertExists()

        app.tap("外观")
        app.tap("深色")
        // The theme choice is applied at once through AppCompatDelegate, before the page is left.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        back()
        app.tap("字体大小")
        app.tap("大号")
        back()
        app.tap("播放")
        app.tap("1.5×")
        app.tap("列表循环")
        back()
        rowsShowTheChoices()

        Settings.chooseLanguage("en")
        // A new process reads the same choices back.
        Settings.init(appContext)
        AppPlayer.init(appContext)
        // launch resets the stubs and closes the first activity but does not touch Settings, so
        // only what was stored carries over.
        app.launch()
        assertEquals("en", Settings.language)
        openSettings()
        rowsShowTheChoices()

        app.tap("0 讲 · 0 B")
        rule.waitForText("翻译、讲解文字会一起保存")
    }
}
