/*
 * Shows one lesson as an HTML page inside a WebView hosted in Compose, with an optional audio card
 * and a text-size sheet. LessonScreen builds the page in a LaunchedEffect, keeps it in state and
 * hands it to LessonWebView. LessonWebView loads HTML only when it changes. Otherwise it pushes
 * the font scale and card into the open page through a remembered WebState, which also holds the
 * action and scroll callbacks given to the JavaScript bridge. Card actions come back as strings
 * into cardAction, which either drives AppPlayer or parks a position in Progress when this lesson
 * is not the one playing.
 */
package com.zenrodex.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenrodex.AppPlayer
import com.zenrodex.Api
import com.zenrodex.FontLevel
import com.zenrodex.History
import com.zenrodex.Library
import com.zenrodex.PlayItem
import com.zenrodex.Progress
import com.zenrodex.Reader
import com.zenrodex.Settings
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking

/** A lesson of a sutra, rendered as an HTML page in a WebView, with an audio card
 *  when the lesson has audio. */
@Composable
fun LessonScreen(sutraId: String, date: String, restoreScroll: Double? = null, back: () -> Unit) {
    // A sutra unknown to Library gives an empty name and a null item, so the screen shows no audio
    // card.
    val sutra = Library.sutra(sutraId)
    val sutraName = sutra?.name.orEmpty()
    // Picks the first play item whose date matches, so if two items share a date, only the first
    // is used.
    val item = sutra?.playItems?.firstOrNull { it.date == date }

    var page by remember { mutableStateOf<String?>(null) }
    var pageError by remember { mutableStateOf<String?>(null) }
    var fontOpen by remember { mutableStateOf(false) }
    // A retry counter that is only a LaunchedEffect key: incrementing it rebuilds the page.
    var reload by remember { mutableStateOf(0) }
    // Position chosen on the card while this lesson is not the one playing.
    var parked by remember { mutableStateOf<Double?>(null) }

    // Serves as the key for History entries and for Ui.visibleLesson.
    val lessonId = "$sutraId/$date"
    val theme = Settings.theme
    val lang = Settings.language

    // Builds the lesson page; runs again on retry and on theme or language changes.
    LaunchedEffect(lessonId, reload, theme, lang) {
        pageError = null
        try {
            Reader.prepare()
            val lesson = Library.lesson(sutraId, date)
            // Audio durations count as 0 when absent, so a lesson without audio matches a list
            // item without audio.
            val now = lesson.meta.audio?.duration ?: 0
            // A different audio length means the library list is stale.
            if (now != (latest(sutraId, date)?.duration ?: 0)) Library.load()
            val current = latest(sutraId, date)
            // restoreScroll only acts as a switch: the position passed on is the one History
            // stored for this lessonId, not restoreScroll's value.
            val restore = if (restoreScroll != null) History.getEntries().firstOrNull { it.id == lessonId }?.scroll else null
            page = Reader.lessonPage(
                lesson,
                current?.number,
                current != null && current.hasAudio,
                Settings.fontScale,
                theme,
                restore
            )
            // History is written only after the page is built and a play item exists.
            if (current != null) History.record(current)
        } catch (e: Exception) {
            // The previous page is kept, and the box below checks page first, so an error only
            // shows while no page has been built yet.
            pageError = e.message
        }
    }

    DisposableEffect(lessonId) {
        Ui.visibleLesson = lessonId
        Ui.lessonCardVisible = false
        // Only clear the visible lesson if no other lesson took its place meanwhile.
        onDispose { if (Ui.visibleLesson == lessonId) Ui.visibleLesson = null }
    }

    // Audio card state for this lesson; none when it has no audio.
    val card = item?.takeIf { it.hasAudio }?.let { it ->
        val isCurrent = AppPlayer.current == it
        // The player's duration is preferred once it reports one above zero; otherwise the listed
        // duration is used.
        val duration = if (isCurrent && AppPlayer.duration > 0.0) AppPlayer.duration else it.duration.toDouble()
        CardState(
            playing = isCurrent && AppPlayer.isPlaying,
            time = kotlin.math.floor(if (isCurrent) AppPlayer.time else (parked ?: Progress.time(it))),
            duration = Math.round(duration).toDouble()
        )
    }

    fun cardAction(action: String) {
        val current = item ?: return
        // Without audio there is no card, so every action is ignored.
        val state = card ?: return
        val isCurrent = AppPlayer.current == current
        val newTime = when {
            action == "play" -> {
                // sutra is non-null here because item was found through it.
                if (isCurrent && AppPlayer.isPlaying) AppPlayer.pause() else AppPlayer.play(current, sutra!!.playItems)
                parked = null
                return
            }
            // Skips are relative to the floored card time, so a time of 10 yields -5; only the
            // not-playing branch clamps it.
            action == "back" -> state.time - 15
            action == "fwd" -> state.time + 15
            // A malformed "seek:" value is ignored rather than seeking to zero.
            action.startsWith("seek:") -> action.removePrefix("seek:").toDoubleOrNull() ?: return
            else -> return
        }
        if (isCurrent) AppPlayer.seek(newTime) else {
            // With a listed duration of 300, a request of 320 is stored and parked as 300, and -5
            // as 0.
            val clamped = newTime.coerceIn(0.0, current.duration.toDouble())
            Progress.setTime(current, clamped)
            parked = clamped
        }
    }

    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxSize().background(zy.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar(back, sutraName) {
            TextButton(onClick = { fontOpen = true }) {
                Text("Aa", color = zy.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Local copies let the when branches smart-cast the nullable state.
            val html = page
            val err = pageError
            when {
                html != null -> LessonWebView(
                    html = html,
                    fontScale = Settings.fontScale,
                    card = card,
                    onScroll = { History.setScroll(lessonId, it) },
                    onAction = { cardAction(it) }
                )
                // Retrying bumps reload, which reruns the LaunchedEffect.
                err != null -> ErrorBox(err) { reload++ }
                else -> CircularProgressIndicator(color = zy.accent)
            }
        }
    }
    if (fontOpen) FontSheet { fontOpen = false }
}

/** Looks the lesson's play item up again, after a possible library reload. */
private fun latest(sutraId: String, date: String): PlayItem? =
    Library.sutra(sutraId)?.playItems?.firstOrNull { it.date == date }

@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
@Composable
private fun LessonWebView(
    html: String,
    fontScale: Int,
    card: CardState?,
    onScroll: (Double) -> Unit,
    onAction: (String) -> Unit
) {
    val bg = zy.bg.toArgb()
    // The same WebState survives recompositions; the callbacks are reassigned on each pass, so the
    // bridge reaches the latest lambdas.
    val wv = remember { WebState() }
    wv.onAction = onAction
    wv.onScroll = onScroll
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(bg)
                settings.javaScriptEnabled = true
                // The page's script reaches Kotlin through the name zyBridge.
                addJavascriptInterface(Bridge(wv), "zyBridge")
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(v: WebView, url: String?) {
                        // loaded must be true before apply so that apply can push settings into
                        // the finished page.
                        wv.loaded = true
                        wv.apply(v)
                    }
                    // Media images are fetched through the API; other links open
                    // outside the app.
                    override fun shouldInterceptRequest(
                        v: WebView,
                        request: WebResourceRequest
                    ): WebResourceResponse? {
                        val uri = request.url
                        // Returning null lets the WebView fetch the request itself.
                        if (uri.toString().startsWith("https://lessons.example/media/").not()) return null
                        // The request is served synchronously on the WebView's loading thread; a
                        // missing path or any failure falls back to null.
                        val data = runCatching {
                            runBlocking {
                                uri.path?.let { Api.data(it, true) }
                            }
                        }.getOrNull() ?: return null
                        // The type comes from the last segment's extension, case-insensitively:
                        // "a.PNG" is image/png. A segment without a dot is compared whole and ends
                        // up as image/jpeg.
                        val mime = when (uri.lastPathSegment?.substringAfterLast('.')?.lowercase()) {
                            "png" -> "image/png"
                            "svg" -> "image/svg+xml"
                            "gif" -> "image/gif"
                            "webp" -> "image/webp"
                            else -> "image/jpeg"
                        }
                        return WebResourceResponse(mime, null, ByteArrayInputStream(data))
                    }
                    // Every navigation the page starts is handed to the system as ACTION_VIEW, and
                    // returning true keeps the WebView on the lesson.
                    // A link no installed app opens is dropped.
                    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                        try {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        } catch (_: ActivityNotFoundException) {
                        }
                        return true
                    }
                }
            }
        },
        update = { v ->
            // A new page is loaded; otherwise the current settings and card are
            // applied to the open page.
            wv.fontScale = fontScale
            wv.card = card
            if (wv.html != html) {
                // Clearing loaded and applied makes settings wait for onPageFinished on the new
                // page.
                wv.html = html
                wv.loaded = false
                wv.applied = null
                // The base URL shares the host of the media prefix, so relative media links in the
                // page resolve to URLs that shouldInterceptRequest serves.
                v.loadDataWithBaseURL("https://lessons.example/", html, "text/html", "utf-8", null)
            } else {
                // Same HTML, so the page is not reloaded and keeps its scroll; only the font scale
                // and card are reapplied.
                wv.apply(v)
            }
        }
    )
}

/** Bottom sheet for the lesson text size. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FontSheet(onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = zy.raised) {
        androidx.compose.foundation.layout.Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)
        ) {
            Eyebrow("文字大小")
            // The levels apply at once; the open page follows through WebState.apply.
            ChipRow(FontLevel.getAll().map { it.second to (it.first == Settings.fontScale) }) { Settings.chooseFontScale(FontLevel.getAll()[it].first) }
        }
    }
}
