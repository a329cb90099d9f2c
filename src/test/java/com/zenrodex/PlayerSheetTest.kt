/*
 * Drives the player sheet while the first 金刚经讲记 lesson is held on a failed load. The mini player
 * opens the sheet, and the test checks that the rate button, play-mode menu, sleep timer and
 * open-lesson action each change AppPlayer. It also checks that the rate is written to the
 * settings preferences.
 */
package com.zenrodex

import com.zenrodex.stubs.Service
import com.zenrodex.ui.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerSheetTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    @Test
    fun theMiniPlayerOpensTheSheetWhoseControlsChangeThePlayer() {
        app.launch()
        rule.waitForText("金刚经讲记")
        val items = Library.sutra("jingang")!!.playItems
        // The audio fails to load, so the lesson stays put with its error while the sheet is used.
        Service.fail("/audio/${items[0].sutra}/${items[0].date}.wav", 500)
        AppPlayer.play(items[0], items)
        rule.waitFor { AppPlayer.error != null }
        rule.waitForText(AppPlayer.error!!)
        app.tap("法会因由分")
        rule.waitForText("第一讲")

        app.tap("1×")
        rule.waitFor { AppPlayer.rate == 1.25f }
        // The 0f default makes a missing key fail this comparison, so it proves the rate was
        // stored and not only set in memory.
        assertEquals(1.25f, app.context.getSharedPreferences("settings", 0).getFloat("rate", 0f))

        app.tap("顺序播放")
        app.tap("单讲循环")
        rule.waitFor { AppPlayer.playMode == PlayMode.LOOP_ONE }

        app.tap("定时关闭")
        app.tap("10 分钟")
        assertNotNull(AppPlayer.sleepAt)
        // waitForText matches substrings and waitFor moves the looper's clock, so this passes once
        // the countdown from 10:00 ticks into 09:5x.
        rule.waitForText("09:5")

        app.tapLabel("打开课文")
        rule.waitFor { !Ui.showPlayer && Ui.visibleLesson == items[0].id }
        assertFalse(Ui.showPlayer)
    }
}
