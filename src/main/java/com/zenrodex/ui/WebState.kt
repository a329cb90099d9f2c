package com.zenrodex.ui

import android.webkit.WebView

// State of the web page: whether it has loaded and the last scale/card
// state pushed into it, so unchanged state is not sent again.
internal class WebState {
    var loaded = false
    var html = ""
    var onAction: (String) -> Unit = {}
    var onScroll: (Double) -> Unit = {}
    var card: CardState? = null
    var fontScale = 100
    var applied: Pair<Int, CardState?>? = null

    // Pushes scale and card state into the page once it has loaded and the state changed.
    fun apply(web: WebView) {
        // Before load the page has no zySetScale, so nothing is sent and applied stays stale. The
        // next call after loading pushes the state.
        if (!loaded) return
        val key = fontScale to card
        if (applied == key) return
        applied = key
        val state = card
        web.evaluateJavascript(buildString {
            // Percent becomes a factor, e.g. 125 gives 1.25.
            append("zySetScale(${fontScale / 100.0});")
            // A null card sends only the scale.
            if (state != null)
                append("zySetCard(${state.playing}, ${state.time}, ${state.duration});")
        }, null)
    }
}
