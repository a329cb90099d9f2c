/*
 * Stand-in for the WebView renderer (not rebuilt): a Robolectric shadow of android.webkit.WebView,
 * listed in robolectric.properties. Page loads report onPageFinished, and evaluateJavascript runs
 * the script with Rhino in one scope per WebView, answering on the main looper with the JSON of
 * the result (null when the script fails). Page HTML is not rendered and its scripts do not run.
 */
package com.zenrodex.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RhinoWebView : ShadowWebView() {
    private var scope: Scriptable? = null

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val result = run(script.orEmpty())
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(result) }
    }

    /** Runs a script in this WebView's scope and gives its result as JSON text. */
    fun run(script: String): String {
        val cx = Context.enter()
        return try {
            cx.optimizationLevel = -1
            val s = scope ?: cx.initStandardObjects().also { scope = it }
            val value = cx.evaluateString(s, script, "page", 1, null)
            if (value is Undefined) "null" else NativeJSON.stringify(cx, s, value, null, null) as? String ?: "null"
        } catch (e: Exception) {
            "null"
        } finally {
            Context.exit()
        }
    }
}
