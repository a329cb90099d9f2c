/*
 * Keeps the member's login for phone-plus-SMS-code sign-in, holding the bearer token in observable
 * Compose state and mirroring it into SharedPreferences. init must run before any call that
 * touches prefs. sendSms, login, logout and deleteAccount all go through post, which sends a JSON
 * body to Api.BASE on the IO dispatcher and turns non-2xx replies and IOExceptions into
 * LoginError. After login, logout or deleteAccount changes the token, Library.load runs again.
 */
package com.zenrodex

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 会员账号：手机号 + 短信验证码登录，令牌存本机。
 */
object Member {
    const val SMS_LENGTH = 4

    /**
     * Assigned only in init; because it is lateinit, forget or save called before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /** 当前登录令牌，未登录为 null；界面可观察它的变化。 */
    var token: String? by mutableStateOf(null)
        private set

    val loggedIn get() = token != null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("member", Context.MODE_PRIVATE)
        token = prefs.getString("token", null)
    }

    /** 手机号只留数字；13 位且以 86 开头时去掉国家码。 */
    fun phone(s: String): String {
        val d = digits(s)
        // For example, "+86 138-0013-8000" filters to "8613800138000", which has 13 digits, so the
        // result is "13800138000".
        return if (d.length == 13 && d.startsWith("86")) d.drop(2) else d
    }

    /**
     * "13800138000" becomes "138****8000"; inputs shorter than seven characters repeat digits in
     * both parts.
     */
    fun masked(phone: String): String = phone.take(3) + "****" + phone.takeLast(4)

    /** 服务端返回非 2xx 或网络不通时抛出，消息可直接展示给用户。 */
    class LoginError(message: String) : Exception(message)

    private suspend fun post(path: String, body: Map<String, Any?> = emptyMap(), auth: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            try {
                val connection = (URL(Api.BASE + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The header is sent only when auth is true and a token exists; otherwise the
                    // request goes out without it.
                    if (auth) token?.let { setRequestProperty("Authorization", "Bearer $it") }
                }
                connection.outputStream.use { it.write(JSONObject(body).toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // errorStream can be null, which leaves the text empty.
                val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                connection.disconnect()
                // An empty or non-JSON body falls back to an empty object, so the optString and
                // optInt calls downstream return their defaults.
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (status !in 200..299) {
                    throw LoginError(json.optString("error").ifEmpty { "服务器出错了（$status），请稍后再试。" })
                }
                json
            } catch (e: IOException) {
                throw LoginError("网络不通，请稍后再试。")
            }
        }

    /** 返回服务端给出的再次发送间隔（秒），缺省为 60。 */
    suspend fun sendSms(phone: String, captcha: String?): Int {
        val body = mutableMapOf<String, Any?>("phone" to phone, "client" to "android")
        captcha?.let { body["captcha"] = it }
        return post("/api/member/sms", body).optInt("interval", 60)
    }

    @Throws(LoginError::class)
    suspend fun login(phone: String, code: String) {
        val token = post(
            "/api/member/sms-login",
            mapOf("phone" to phone, "code" to code, "client" to "android"),
        ).optString("token")
        // A 2xx reply without a token counts as a failure, and nothing is saved.
        if (token.isEmpty()) throw LoginError("服务器出错了，请稍后再试。")
        save(token)
        Library.load()
    }

    /** 服务端注销失败也照样清掉本机令牌。 */
    suspend fun logout() {
        if (token != null) runCatching { post("/api/member/logout", auth = true) }
        forget()
        Library.load()
    }

    suspend fun deleteAccount() {
        // If this call throws, the local token and the cache are kept.
        post("/api/member/delete-account", auth = true)
        MemberCache.wipe()
        forget()
        Library.load()
    }

    /** 任何失败都返回 null。 */
    suspend fun myPhone(): String? = runCatching {
        val body = Api.data("/api/member/me")
        // Any exception, such as a failed request or bad JSON, ends as null.
        json.parseToJsonElement(String(body)).jsonObject["phone"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    fun forget() {
        token = null
        prefs.edit().remove("token").apply()
        Store.remove("/api/member/me")
    }

    fun save(t: String) {
        token = t
        prefs.edit().putString("token", t).apply()
    }

    fun digits(s: String) = s.filter { it in '0'..'9' }
}
