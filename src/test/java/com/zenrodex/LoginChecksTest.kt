/*
 * Drives the login form. Submitting reports the first missing input, checked in the order phone,
 * code, agreement. A second code request within the server's interval restores the countdown, even
 * on a fresh login page. AppRule is created with mainEffects = true, and captcha answers are fed
 * into the web view that the login opens.
 */
package com.zenrodex

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginChecksTest {
    @get:Rule val app = AppRule(mainEffects = true)
    private val rule get() = app.compose

    @Test
    fun submitChecksPhoneCodeAndAgreementInOrderAndARateLimitRestoresTheCountdown() {
        app.launch()
        rule.waitForText("金刚经讲记")
        app.tap("我的", 0)
        app.tap("登录 / 注册")
        // Index 1 picks the second node carrying the login label.
        val submit = { app.tap("登录", 1) }

        submit()
        rule.waitForText("请输入 11 位手机号")
        app.type("11 位手机号", "13812345678")
        submit()
        rule.waitForText("验证码是 4 位数字")
        app.type("4 位", "1234")
        submit()
        rule.waitForText("请先勾选")
        app.tap("我已阅读并同意 ")
        submit()
        rule.waitForText("验证码不对")

        // A second code inside the interval: the countdown comes back from the server's message.
        app.tap("获取验证码")
        rule.waitFor { allWebViews().isNotEmpty() }
        answerCaptcha("""{"type":"off"}""")
        // The server refuses the repeat request, and the countdown seconds are read from its
        // message.
        rule.waitForText("60s")
        // A new login page starts without the countdown.
        app.tapLabel("返回")
        app.tap("登录 / 注册")
        app.type("11 位手机号", "13812345678")
        app.tap("获取验证码")
        rule.waitFor { allWebViews().isNotEmpty() }
        answerCaptcha("""{"type":"off"}""")
        // The new page shows the retry-later message and then a running countdown.
        rule.waitForText("秒后再试")
        rule.waitForText("s")
    }
}
