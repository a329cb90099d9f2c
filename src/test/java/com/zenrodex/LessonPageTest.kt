/*
 * Opens a lesson through the UI and checks the web view built for it. It covers the page HTML
 * loaded with a base URL, the history entry written on opening, and messages posted through the
 * zyBridge interface. It also covers image interception, external links handed to the system, and
 * the text-size sheet pushing a new scale into the page. The Robolectric shadow of the web view
 * exposes the loaded data, the registered interface, the client and the last evaluated script.
 */
package com.zenrodex

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import com.zenrodex.stubs.Service
import com.zenrodex.ui.Bridge
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LessonPageTest {
    @get:Rule val app = AppRule()
    private val rule get() = app.compose

    /**
     * A minimal main-frame GET request with no headers, which is enough for the client's
     * interception and override checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun openingALessonBuildsItsPageFromTheServiceAndAnswersThePage() {
        lateinit var activity: MainActivity
        app.launch().onActivity { activity = it }
        rule.waitForText("大乘正宗分")
        app.tap("大乘正宗分")
        val web = app.lessonPage(activity)
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("https://lessons.example/", page.baseUrl)
        assertTrue(page.data.contains("第三讲 · 2026年11月15日"))
        assertTrue(page.data.contains("诸菩萨摩诃萨应如是降伏其心"))
        assertTrue(page.data.contains("id=\"card\""))
        // Opening a lesson records it in history under its sutra id and date.
        rule.waitFor { History.getEntries().any { it.id == "jingang/2026-11-15" } }

        // What the page sends through zyBridge.
        val bridge = shadowOf(web).getJavascriptInterface("zyBridge") as Bridge
        // A scroll message updates the scroll of the front history entry.
        bridge.post("scroll:0.4")
        rule.waitFor { History.getEntries().first().scroll == 0.4 }
        val item = Library.sutra("jingang")!!.playItems[2]
        // A forward message advances the saved time of the lesson just opened.
        bridge.post("fwd")
        rule.waitFor { Progress.time(item) == 6.0 }

        // Images come through the API; other links leave for the system.
        val client = shadowOf(web).webViewClient
        // Image requests under the base URL are answered with the bytes of the matching file in
        // the stub service's data folder. A stylesheet gets null, which leaves the web view to
        // load it normally.
        val image = client.shouldInterceptRequest(web, request("https://lessons.example/media/jingang/1.png"))!!
        assertEquals("image/png", image.mimeType)
        assertArrayEquals(File(Service.data, "media/jingang/1.png").readBytes(), image.data.readBytes())
        assertNull(client.shouldInterceptRequest(web, request("https://lessons.example/style.css")))
        // Returning true keeps the web view from navigating, and the link goes out as a view
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // A link no installed app opens is dropped and the page stays.
        shadowOf(appContext).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("nohandler:x")))

        // The text-size sheet.
        app.tap("Aa")
        app.tap("大号")
        // The large level is 115; it reaches the page as a scale of 1.15 and is saved in settings.
        rule.waitFor { shadowOf(web).lastEvaluatedJavascript.orEmpty().contains("zySetScale(1.15)") }
        assertEquals(115, Settings.fontScale)
    }
}
