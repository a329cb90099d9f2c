/*
 * Logs in through the UI with a formatted phone number and the code the stub service issued. It
 * checks that a members-only sutra appears and a token is set. It then logs out and waits until
 * both the token and that sutra are gone.
 */
package com.zenrodex

import androidx.compose.ui.test.onNodeWithText
import com.zenrodex.stubs.Service
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val app = AppRule(mainEffects = true)
    private val rule get() = app.compose

    @Test
    fun loggingInShowsMemberSutrasAndLoggingOutHidesThem() {
        app.launch()
        rule.waitForText("金刚经讲记")
        rule.onNodeWithText("楞严经会员讲座").assertDoesNotExist()
        app.tap("我的", 0)
        app.tap("登录 / 注册")

        // The input is normalized to eleven digits, and the masked form appears in the
        // confirmation text.
        app.type("11 位手机号", "+86 138-1234-5678")
        app.tap("获取验证码")
        rule.waitFor { allWebViews().isNotEmpty() }
        // The captcha web view receives a ready message and then a success message with its
        // parameter, after which the code is sent.
        answerCaptcha("""{"type":"ready"}""", """{"type":"success","param":"ok"}""")
        rule.waitForText("验证码已发到 138****5678")
        rule.onNodeWithText("60s").assertExists()

        // Service.codes holds the code issued for each normalized phone; typing the full code
        // signs in without pressing submit.
        app.type("4 位", Service.codes.getValue("13812345678"))
        rule.waitForText("楞严经会员讲座")
        assertNotNull(Member.token)

        app.tap("我的", 0)
        app.tap("登录")
        rule.waitForText("13812345678")
        app.tap("退出登录")
        app.tap("确定")
        rule.waitFor { Member.token == null && Library.sutras.none { it.id == "lengyan" } }
        assertNull(Member.token)
    }
}
