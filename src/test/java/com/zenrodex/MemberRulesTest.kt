/*
 * Checks Member's pure phone helpers, how its network calls turn server answers into LoginError
 * messages, and account deletion. loginError runs a suspend block that must throw LoginError and
 * returns its message; any other exception escapes and fails the test.
 */
package com.zenrodex

import com.zenrodex.stubs.Service
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemberRulesTest {
    private fun loginError(block: suspend () -> Unit): String? =
        try { runBlocking { block() }; fail("no error"); null } catch (e: Member.LoginError) { e.message }

    @Test
    fun phoneNumbersAreNormalizedAndMasked() {
        // A leading +86 on an eleven-digit number is stripped, while a ten-digit string that
        // starts with 86 is kept as typed.
        assertEquals("13812345678", Member.phone("+86 138-1234-5678"))
        assertEquals("13812345678", Member.phone("138 1234 5678"))
        assertEquals("8613812345", Member.phone("8613812345"))
        assertEquals("138****5678", Member.masked("13812345678"))
        assertEquals("12", Member.digits("a1-b2"))
    }

    @Test
    fun serverErrorsReadAsTheirMessageOrTheStatusOrNoNetwork() {
        stubs()
        // The first send returns the interval in seconds, and a second send inside it fails with a
        // message naming the wait.
        assertEquals(60, runBlocking { Member.sendSms("13812345678", null) })
        assertEquals("请 60 秒后再试", loginError { Member.sendSms("13812345678", "x") })
        Service.fail("/api/member/sms", 502)
        assertEquals("服务器出错了（502），请稍后再试。", loginError { Member.sendSms("13900000000", null) })
        Service.online = false
        assertEquals("网络不通，请稍后再试。", loginError { Member.login("13812345678", "0000") })
    }

    @Test
    fun deletingTheAccountKeepsTheLoginWhenTheServerRefuses() {
        stubs()
        // With a token the server rejects, deletion fails and the token is kept.
        Member.save("stale")
        assertEquals("登录已失效", loginError { Member.deleteAccount() })
        assertEquals("stale", Member.token)

        runBlocking { Member.sendSms("13812345678", null) }
        onMain { Member.login("13812345678", Service.codes.getValue("13812345678")) }
        // After a real login, deletion clears both the token and the cache of member sutras
        // already seen.
        MemberCache.saw(listOf("lengyan"))
        onMain { Member.deleteAccount() }
        assertNull(Member.token)
        assertEquals(emptyMap<String, Long>(), MemberCache.known())
    }
}
