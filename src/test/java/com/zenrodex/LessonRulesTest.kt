/*
 * Tests the lesson-page builder, the reader script's audio addresses, the bridge's message
 * parsing, and the fallback rules of Api.fetch. The lesson JSON carries markup characters in its
 * title and a closing script tag in its text, so escaping can be checked. The fetch test runs in
 * runBlocking and moves the stub service between online, failing and offline states in sequence,
 * so each step depends on what earlier steps stored.
 */
package com.zenrodex

import android.os.Looper
import com.zenrodex.stubs.Service
import com.zenrodex.ui.Bridge
import com.zenrodex.ui.Ui
import com.zenrodex.ui.WebState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LessonRulesTest {
    /**
     * The title and text hold characters that would break the HTML or an inline script if copied
     * raw.
     */
    private val lesson = Lesson("""{"sutra":"s","date":"2026-01-05","title":"A & <B>","updatedAt":"x",
        "content":{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"</script>"}]}]}}""".toByteArray())

    @Test
    fun lessonPageEscapesTheTitleAndContentAndShowsTheCardOnlyWithAudio() {
        // The arguments are lesson number 12, audio present, scale 115, the dark theme and a
        // restore fraction of 0.3, and each one shows up in the page as checked below.
        val page = Reader.lessonPage(lesson, 12, true, 115, "dark", 0.3)
        // The ampersand and the less-than sign are escaped in the title, while the greater-than
        // sign is left as it is.
        assertTrue(page.contains("<span class=\"t\">A &amp; &lt;B></span>"))
        assertFalse(page.contains("\"</script>\""))
        // The closing tag in the content is written with an escaped slash, so it cannot end the
        // inline script early.
        assertTrue(page.contains("<\\/script>"))
        assertTrue(page.contains("第十二讲 · 2026年1月5日"))
        assertTrue(page.contains("data-theme=\"dark\""))
        assertTrue(page.contains("--zy-scale: 1.15"))
        assertTrue(page.contains("var zyRestore = 0.3;"))

        // Without a number, audio or theme, the page drops the heading number, the card and the
        // theme attribute, and restore defaults to 0.
        val plain = Reader.lessonPage(lesson, null, false, 100, "system")
        assertFalse(plain.contains("id=\"card\""))
        assertFalse(plain.contains("data-theme"))
        assertFalse(plain.contains("第"))
        assertTrue(plain.contains("var zyRestore = 0;"))
    }

    @Test
    fun audioAddressesComeFromTheServedReaderScript() {
        stubs()
        // The address depends on the served reader script, so the stubs must be in place first.
        assertEquals("https://site.example/audio/jingang/2026-11-01.wav", onMain { Reader.audioUrl("jingang/2026-11-01.wav") })
    }

    @Test
    fun bridgeHandsOnPageMessages() {
        val actions = mutableListOf<String>()
        val scrolls = mutableListOf<Double>()
        val state = WebState().apply { onAction = { actions += it }; onScroll = { scrolls += it } }
        val bridge = Bridge(state)
        // A malformed scroll value and an unknown message are dropped, and card messages toggle
        // Ui.lessonCardVisible instead of reaching the callbacks. Posts are delivered through the
        // main looper, which is idled before the checks.
        listOf("card-in", "scroll:0.25", "scroll:x", "play", "seek:42.5", "noise").forEach { bridge.post(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Ui.lessonCardVisible)
        assertEquals(listOf(0.25), scrolls)
        assertEquals(listOf("play", "seek:42.5"), actions)
        bridge.post("card-out")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Ui.lessonCardVisible)
    }

    @Test
    fun fetchFallsBackToStoredCopiesAndDropsWithdrawnOnes() = runBlocking {
        stubs()
        val path = Library.dataPath("jingang", "2026-11-01")
        // A successful fetch is fresh and leaves a stored copy that the later steps rely on.
        assertTrue(Api.fetch(path).fresh)

        Service.online = false
        // Offline, a path fetched before returns its stored bytes marked not fresh, while a path
        // never fetched fails with the no-network message.
        val offline = Api.fetch(path)
        assertFalse(offline.fresh)
        assertEquals(String(Store.read(path)!!), String(offline.data))
        assertFails("没有网络连接") { Api.fetch(Library.dataPath("jingang", "2026-11-08")) }

        Service.online = true
        Service.fail(path, 500)
        // A 500 on a stored path falls back in the same way, while a 503 on a path with no stored
        // copy fails with the status and the path.
        assertFalse(Api.fetch(path).fresh)
        val other = Library.dataPath("jingang", "2026-11-15")
        Service.fail(other, 503)
        assertFails("服务器返回 503：$other") { Api.fetch(other) }

        Service.fail(path, 404)
        // A 404 marks the lesson as withdrawn and also deletes its stored copy.
        assertFails("这一讲已经下线") { Api.fetch(path) }
        assertNull(Store.read(path))
    }

    /**
     * Passes only when block throws an AppError whose message contains the text; any other
     * exception propagates.
     */
    private suspend fun assertFails(message: String, block: suspend () -> Unit) {
        try { block(); fail("no error") } catch (e: AppError) { assertTrue(e.message, e.message!!.contains(message)) }
    }
}
