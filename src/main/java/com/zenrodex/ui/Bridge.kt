/*
 * Handles messages from page JavaScript on the main thread: it toggles the lesson card, or
 * forwards scroll offsets and player commands to the WebState, and ignores any other message.
 */
package com.zenrodex.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class Bridge(val state: WebState) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun post(message: String) {
        // JavaScript calls arrive off the UI thread, so handling is posted to the main looper.
        main.post {
            when {
                message == "card-out" -> Ui.lessonCardVisible = false
                message == "card-in" -> Ui.lessonCardVisible = true
                message.startsWith("scroll:") -> {
                    message.removePrefix("scroll:").toDoubleOrNull()?.let { state.onScroll(it) }
                }
                message == "fwd" || message == "back" ||
                    message == "play" -> state.onAction(message)
                message.startsWith("seek:") -> state.onAction(message)
            }
        }
    }
}
