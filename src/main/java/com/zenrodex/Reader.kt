/*
 * Reader keeps one hidden WebView running a fetched reader script, and builds full lesson pages
 * that embed that same script and stylesheet. init must run before prepare, and prepare must
 * complete before audioUrl can evaluate anything and before js and css hold real text. lessonPage
 * reads js and css as they are at call time, so pages built before prepare get empty script and
 * style. Each built page reports taps, seeks, scroll position and card visibility through
 * zyBridge.post, and exposes zySetCard and zySetScale for the host to call.
 */
package com.zenrodex

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object Reader {
    /**
     * Stored as the application context so the long-lived WebView does not hold an Activity;
     * reading it before init throws.
     */
    private lateinit var appContext: Context
    /**
     * Non-null only after the reader script has been evaluated, so it doubles as the "prepared"
     * flag checked by prepare.
     */
    private var engine: WebView? = null
    /**
     * Stays empty until prepare succeeds; lessonPage inlines it into the page's script tag.
     */
    var js: String = ""
        private set
    var css: String = ""
        private set
    /**
     * Serializes prepare so concurrent callers fetch and build the WebView once; later callers
     * wait, then see engine set and return.
     */
    private val mutex = Mutex()

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 只准备一次：取脚本和样式，建好后台 WebView 并载入脚本 */
    suspend fun prepare() {
        // The return inside withLock leaves prepare and releases the lock. If Api.text or
        // evaluation throws, engine stays null and the next call retries.
        mutex.withLock {
            if (engine != null) return
            val js0 = Api.text("/app/reader.js")
            val css0 = Api.text("/app/content.css")
            // WebView must be created and driven on the main thread.
            withContext(Dispatchers.Main) {
                // Completed when the blank page finishes loading, so the script runs in the final
                // document rather than one about to be replaced; repeated completes are ignored.
                val ready = CompletableDeferred<Unit>()
                val web = WebView(appContext).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String?) { ready.complete(Unit) }
                    }
                    // The base URL gives the blank page that origin, which the script then runs
                    // under.
                    loadDataWithBaseURL("https://site.example/", "<html></html>", "text/html", "utf-8", null)
                }
                ready.await()
                // The trailing ";0" makes the evaluated value 0, so the callback gets a tiny
                // result instead of whatever the script's last expression was; the result is
                // discarded.
                web.eval("$js0;0")
                js = js0
                css = css0
                // Assigned last, after js and css, so the early-return check only passes once both
                // are filled.
                engine = web
            }
        }
    }

    /** 把音频键换成完整地址 */
    suspend fun audioUrl(key: String): String {
        // Guarantees engine is set before the non-null assertion below; a failed prepare
        // propagates from here.
        prepare()
        val addr = withContext(Dispatchers.Main) {
            // JSONObject.quote turns the key into a quoted string literal, so quotes or
            // backslashes in it stay part of the argument.
            engine!!.eval("""ZyReader.audioUrl(ZyReader.AUDIO_BASE, ${JSONObject.quote(key)})""")
        }
        // A root-relative result such as "/a/1.mp3" gets the site origin prepended; absolute
        // addresses pass through, and an empty result from eval stays empty.
        return if (addr.startsWith("/")) "https://site.example" + addr else addr
    }

    /**
     * The callback result is JSON text: a JS string comes back quoted and is unwrapped here. An
     * object or array fails jsonPrimitive and yields "".
     * JSON null yields "" too.
     */
    private suspend fun WebView.eval(script: String): String =
        suspendCoroutine { cont ->
            evaluateJavascript(script) { result ->
                // evaluateJavascript 把结果包成 JSON，字符串要再拆一层
                val plain = try { json.parseToJsonElement(result ?: "null").jsonPrimitive.contentOrNull } catch (e: Throwable) { null }
                // The callback fires once per evaluation, so the continuation is resumed exactly
                // once.
                cont.resume(plain ?: "")
            }
        }

    /**
     * 拼整页 HTML。
     * restoreScroll 给了，页面载入后直接跳到上次读到的位置。
     */
    fun lessonPage(lesson: Lesson, number: Int?, hasAudio: Boolean, fontScale: Int, theme: String, restoreScroll: Double? = null): String {
        // The content goes into the inline script as a literal; "</" becomes "<\/" so a
        // "</script>" inside it cannot close the script element, while JS still reads it as "</".
        val content = lesson.content.toString().replace("</", "<\\/")
        // "&" must be escaped before "<", or the "&" in "&lt;" would turn into "&amp;lt;". Only
        // text-node escaping is done, so the title belongs in element text, not in an attribute.
        val title = lesson.meta.title.replace("&", "&amp;").replace("<", "&lt;")
        // "system" leaves out the attribute so the stylesheet's default applies; "dark" gives `
        // data-theme="dark"`.
        val themeAttr = if (theme == "system") "" else " data-theme=\"$theme\""
        // Without audio no #card exists; zySetCard returns early and the card listener block is
        // skipped. The range starts at max 1 until zyShowTime sets the real duration.
        val audioCard = if (!hasAudio) "" else """
            <div class="card" id="card">
              <div class="row">
                <button type="button" class="btn" data-a="play" aria-label="${L("播放本讲音频")}"><svg class="i-play" width="18" height="18" viewBox="0 0 24 24" fill="currentColor"><path d="M7 4.5v15a1 1 0 0 0 1.5.86l12.5-7.5a1 1 0 0 0 0-1.72L8.5 3.64A1 1 0 0 0 7 4.5z"/></svg><svg class="i-pause" width="18" height="18" viewBox="0 0 24 24" fill="currentColor"><rect x="6" y="4.5" width="4" height="15" rx="1"/><rect x="14" y="4.5" width="4" height="15" rx="1"/></svg></button>
                <span class="t">$title</span>
                <button type="button" class="skip" data-a="back" aria-label="${L("快退 15 秒")}"><svg width="30" height="30" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1" stroke-linecap="round" stroke-linejoin="round"><path d="M12 4.5A8.5 8.5 0 1 1 9.09 5.01"/><path d="M14.6 2.2 12 4.5l2.6 2.3"/><text x="12" y="15.8" text-anchor="middle" fill="currentColor" stroke="none" font-size="7.5" font-weight="600">15</text></svg></button>
                <button type="button" class="skip" data-a="fwd" aria-label="${L("快进 15 秒")}"><svg width="30" height="30" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1" stroke-linecap="round" stroke-linejoin="round"><path d="M12 4.5A8.5 8.5 0 1 0 14.91 5.01"/><path d="M9.4 2.2 12 4.5l-2.6 2.3"/><text x="12" y="15.8" text-anchor="middle" fill="currentColor" stroke="none" font-size="7.5" font-weight="600">15</text></svg></button>
              </div>
              <div class="seek"><span id="cur">00:00</span><input type="range" id="range" min="0" max="1" step="1" value="0" aria-label="${L("播放进度")}"><span id="dur"></span></div>
            </div>
        """.trimIndent()
        // fontScale is a percent: 120 gives --zy-scale 1.2, so body text is 22.8px. restoreScroll
        // is a 0–1 fraction scaled by the max scroll after load, and null means no jump. Scroll
        // reports wait 400 ms after the last scroll and are clamped to 0–1. zyClock(3725) gives
        // "1:02:05" and 65 gives "01:05". While dragging, zySetCard skips redrawing the slider; on
        // release it posts "seek:" plus seconds. With no number, the lesson-number part is empty.
        return """
<!doctype html>
<html lang="${if (Settings.language == "en") "en" else "zh-CN"}"$themeAttr>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
<style>
$css
:root { --zy-scale: ${fontScale / 100.0}; }
body { margin: 0; background: var(--zy-bg); color: var(--zy-text); font-family: var(--zy-font-sans); }
main { max-width: 38em; margin: 0 auto; padding: 8px 16px 120px; }
.meta { margin: 0 0 18px; font-size: 14px; color: var(--zy-text-muted); }
.meta b { font-weight: 400; letter-spacing: 0.08em; color: var(--zy-title); }
.zy-content { font-size: calc(19px * var(--zy-scale)); }
/* 文章标题下面不加细线（2026-10-17），留出原来细线的空隙，和网站一样 */
.head { margin-bottom: 17px; }
.card { margin: 0 0 1.4em; padding: 12px 14px 8px; border: 1px solid var(--zy-border); border-radius: 12px; }
.card button { border: 0; background: none; color: inherit; font: inherit; padding: 0; -webkit-tap-highlight-color: transparent; }
.card .row { display: flex; align-items: center; gap: 10px; }
.card .btn { flex-shrink: 0; width: 44px; height: 44px; border-radius: 22px; display: flex; align-items: center;
  justify-content: center; background: var(--zy-accent); color: var(--zy-accent-contrast); }
.card .t { flex: 1; min-width: 0; font-size: 15px; font-weight: 600; overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
.card .skip { flex-shrink: 0; display: flex; align-items: center; justify-content: center; width: 44px; height: 44px; color: var(--zy-text); }
.card .skip text { font-family: var(--zy-font-sans); }
.card .i-pause, .card.playing .i-play { display: none; }
.card.playing .i-pause { display: block; }
.card .seek { display: flex; align-items: center; gap: 8px; font-size: 12px; color: var(--zy-text-muted); font-variant-numeric: tabular-nums; }
.card .seek span { min-width: 3.4em; text-align: center; }
.card input[type=range] { flex: 1; min-width: 0; height: 28px; margin: 0; background: transparent; -webkit-appearance: none; --p: 0%; }
.card input[type=range]::-webkit-slider-runnable-track { height: 2px;
  background: linear-gradient(to right, var(--zy-accent) var(--p), var(--zy-border) var(--p)); }
.card input[type=range]::-webkit-slider-thumb { -webkit-appearance: none; width: 14px; height: 14px; margin-top: -6px;
  border-radius: 50%; background: var(--zy-gold, #c4a15a); }
</style>
<script>$js</script>
</head>
<body>
<main>
<p class="meta"><b>${L("在音闻")}</b> · ${if (number != null) (L("第{0}讲 · ", Format.chineseNumber(number)) ?: "") else ""}${Format.dateZh(lesson.meta.date)}</p>
<div class="zy-content head" lang="zh-CN" id="head"></div>
$audioCard
<div class="zy-content" lang="zh-CN" id="body"></div>
</main>
<script>
var r = ZyReader.renderLessonContent($content);
document.getElementById('head').innerHTML = r.head;
if (!r.head) document.getElementById('head').remove();
document.getElementById('body').innerHTML = r.html;
function zyClock(s) {
  s = Math.max(0, Math.floor(s));
  var h = Math.floor(s / 3600), m = Math.floor(s % 3600 / 60), x = s % 60;
  var p = function (n) { return (n < 10 ? '0' : '') + n; };
  return h > 0 ? h + ':' + p(m) + ':' + p(x) : p(m) + ':' + p(x);
}
var zyDragging = false;
function zyShowTime(t, d) {
  var r = document.getElementById('range');
  r.max = d; r.value = t;
  r.style.setProperty('--p', (d > 0 ? t / d * 100 : 0) + '%');
  document.getElementById('cur').textContent = zyClock(t);
  document.getElementById('dur').textContent = zyClock(d);
}
function zySetCard(playing, t, d) {
  var c = document.getElementById('card');
  if (!c) return;
  c.classList.toggle('playing', playing);
  if (!zyDragging) zyShowTime(t, d);
}
function zySetScale(s) { document.documentElement.style.setProperty('--zy-scale', s); }
function zyMaxScroll() { return document.documentElement.scrollHeight - innerHeight; }
var zyRestore = ${restoreScroll ?: 0};
if (zyRestore > 0) addEventListener('load', function () { scrollTo(0, zyRestore * zyMaxScroll()); });
var zyScrollTimer = 0;
addEventListener('scroll', function () {
  clearTimeout(zyScrollTimer);
  zyScrollTimer = setTimeout(function () {
    var m = zyMaxScroll();
    zyBridge.post('scroll:' + (m > 0 ? Math.min(1, Math.max(0, scrollY / m)) : 0));
  }, 400);
}, { passive: true });
var card = document.getElementById('card');
if (card) {
  card.querySelectorAll('[data-a]').forEach(function (b) {
    b.addEventListener('click', function () { zyBridge.post(b.dataset.a); });
  });
  // 拖动时只更新显示，松手才跳过去
  var range = document.getElementById('range');
  range.addEventListener('input', function () { zyDragging = true; zyShowTime(+range.value, +range.max); });
  range.addEventListener('change', function () { zyDragging = false; zyBridge.post('seek:' + range.value); });
  new IntersectionObserver(function (entries) {
    zyBridge.post(entries[0].isIntersecting ? 'card-in' : 'card-out');
  }).observe(card);
}
</script>
</body>
</html>
""".trimIndent()
    }
}
