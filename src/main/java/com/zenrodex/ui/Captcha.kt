/*
 * Shows a modal dialog with a spinner, and over it a full-screen transparent WebView that loads a
 * captcha page. The page reports its outcome as JSON strings through a JavaScript bridge named
 * ZyCaptcha. Each outcome is turned into a CaptchaResult on the main thread. Bridge messages,
 * dialog dismissal and the timeout all end through finish, so onDone runs at most once per
 * overlay.
 */
package com.zenrodex.ui

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun CaptchaOverlay(onDone: (CaptchaResult) -> Unit) {
    // This is set only when the page posts "ready", and the timeout checks it.
    var ready by remember { mutableStateOf(false) }
    var finished by remember { mutableStateOf(false) }
    // finish is the single exit, and the finished flag turns later calls into no-ops. For example,
    // a "cancel" arriving after the timeout has fired is ignored.
    fun finish(result: CaptchaResult) {
        if (finished) return
        finished = true
        onDone(result)
    }
    // Keyed on Unit, this effect runs once. If no "ready" arrives within 15,000 ms, the overlay
    // ends as Failed; after "ready", only the page or dismissal can end it.
    LaunchedEffect(Unit) {
        delay(15_000)
        if (!ready) finish(CaptchaResult.Failed)
    }
    Dialog(
        onDismissRequest = { finish(CaptchaResult.Cancel) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier
                    .background(Zy.raised, RoundedCornerShape(14.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator(
                    Modifier.size(28.dp),
                    color = Zy.accent,
                    strokeWidth = 3.dp,
                )
                Text("正在进行安全验证…", color = Zy.text, fontSize = 16.sp)
            }
            // The WebView sits over the spinner column in the same Box, and its transparent
            // background lets the spinner show through.
            AndroidView(
                factory = { context ->
                    val handler = Handler(Looper.getMainLooper())
                    WebView(context).apply {
                        setBackgroundColor(Color.TRANSPARENT)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // A plain WebViewClient keeps page navigation inside this WebView.
                        webViewClient = WebViewClient()
                        addJavascriptInterface(object {
                            @JavascriptInterface
                            fun post(text: String) {
                                // The verify callback arrives on the JS-bridge thread.
                                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                                // Posting to the main-looper handler moves state writes and the
                                // onDone call onto the main thread.
                                handler.post {
                                    // A missing or unknown type ends as Failed. "off" passes with
                                    // a null param, while "success" passes the page's "param"
                                    // field.
                                    when (msg.optString("type")) {
                                        "success" -> finish(CaptchaResult.Pass(msg.optString("param")))
                                        "cancel" -> finish(CaptchaResult.Cancel)
                                        "off" -> finish(CaptchaResult.Pass(null))
                                        "ready" -> ready = true
                                        else -> finish(CaptchaResult.Failed)
                                    }
                                }
                            }
                        }, "ZyCaptcha")
                        loadUrl("https://app.example/api/member/captcha-page")
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.destroy() },
            )
        }
    }
}
