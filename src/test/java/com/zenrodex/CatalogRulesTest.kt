package com.zenrodex

import com.zenrodex.stubs.Service
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val lesson2 = Library.dataPath("lengyan", "2026-10-11")

    @Before
    fun member() {
        stubs()
        Member.save(Service.token("13812345678"))
        onMain { Library.load() }
        onMain { Library.lesson("lengyan", "2026-10-11") }
    }

    private fun ids() = Library.sutras.map { it.id }

    @Test
    fun purgeRemovesOnlyMemberSutrasFirstSeenBeforeItsTime() {
        Service.drop("lengyan")
        Service.purge("lengyan", "not a time")
        Service.purge("lengyan", "2020-01-01T00:00:00Z")
        onMain { Library.load() }
        assertEquals(listOf("jingang", "xinjing", "lengyan"), ids())

        Service.purge("lengyan", Instant.now().plusSeconds(60).toString())
        onMain { Library.load() }
        assertEquals(listOf("jingang", "xinjing"), ids())
        assertNull(Store.read(lesson2))
        assertTrue(MemberCache.known().isEmpty())
    }

    @Test
    fun purgeAllWipesTheCacheAndTheLogin() {
        Service.purgeAll()
        onMain { Library.load() }
        assertNull(Member.token)
        assertNull(Store.read(lesson2))
        assertEquals(listOf("jingang", "xinjing"), ids())
    }

    @Test
    fun aRetainedSutraKeepsOnlyStoredLessonsWithTheirNumbers() {
        Service.drop("lengyan")
        onMain { Library.load() }
        val items = Library.sutra("lengyan")!!.playItems
        assertEquals(listOf("2026-10-11" to 2), items.map { it.date to it.number })
        // Read from storage only, even with the service there.
        Service.requests.clear()
        onMain { Library.lesson("lengyan", "2026-10-11") }
        assertTrue(Service.requests.isEmpty())
    }

    @Test
    fun redirectsMoveProgressHistoryAndTheResumeItemOnlyAfterACompleteLoad() {
        val old = Library.sutra("jingang")!!.playItems[0]
        Progress.setTime(old, 12.0)
        History.record(old)
        AppPlayer.play(old, emptyList())
        AppPlayer.close()
        Service.redirect("jingang", "2026-11-01", "2026-11-02")

        // One sutra failing leaves the load incomplete: nothing moves.
        Service.fail("/api/member/data/xinjing/sutra.json", 500)
        Store.remove("/api/member/data/xinjing/sutra.json")
        onMain { Library.load() }
        assertEquals(12.0, Progress.time(old), 0.0)

        Service.reset()
        Service.redirect("jingang", "2026-11-01", "2026-11-02")
        Member.forget()
        onMain { Library.load() }
        val moved = Library.sutra("jingang")!!.playItems[0]
        assertEquals("2026-11-02", moved.date)
        assertEquals(12.0, Progress.time(moved), 0.0)
        assertEquals(0.0, Progress.time(old), 0.0)
        assertEquals(moved.id, History.getEntries().first().id)
        assertEquals(moved, AppPlayer.lastItem)
    }

    @Test
    fun anExpiredLoginIsForgottenAndTheLoadRetriedWhileARenewedTokenIsKept() {
        val first = Member.token
        Service.renew = true
        onMain { Library.load() }
        assertNotNull(Member.token)
        assertNotEquals(first, Member.token)
        assertTrue("lengyan" in ids())

        Service.expireTokens()
        onMain { Library.load() }
        assertNull(Member.token)
        assertNull(Library.error)
        assertEquals(listOf("jingang", "xinjing", "lengyan"), ids())
    }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    @Test
    fun aLoadCancelledMidwayLeavesTheCatalogAndNoError() {
        val before = ids()
        Service.requests.clear()
        val load = GlobalScope.launch(Dispatchers.Main) { Library.load() }
        // The main looper turns only here, so the load is cancelled before it goes past this sutra.
        idle { "GET /api/member/data/jingang/sutra.json" in Service.requests }
        load.cancel()
        idle { load.isCompleted }
        assertEquals(before, ids())
        assertNull(Library.error)
        assertFalse(Library.loading)
    }
}
