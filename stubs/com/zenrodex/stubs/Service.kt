/*
 * Stand-in for the app's web service (https://service.example, https://site.example,
 * https://app.example): a small in-process HTTP server on 127.0.0.1 that serves the catalog,
 * lessons, media, reader script and privacy page from stubs/data, generates lesson audio as PCM
 * WAV, and keeps the member accounts (SMS codes, tokens) in memory. The SMS gateway is not
 * rebuilt: the codes it would send are kept in [codes] for a test to read.
 */
package com.zenrodex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object Service {
    /** stubs/data, found from the working directory (the project root under Maven). */
    val data: File = listOf(File("stubs/data"), File("../stubs/data")).first { it.isDirectory }

    private const val DATA = "/api/member/data"
    private const val SAMPLE_RATE = 8000
    const val SMS_INTERVAL = 60

    // Catalog state, reloaded from stubs/data by reset(); tests change it through the methods below.
    private val sutras = LinkedHashMap<String, JsonObject>()
    private val lessons = HashMap<String, JsonObject>()
    private val hidden = HashSet<String>()
    private val purge = ArrayList<Pair<String, String>>()
    private val failing = HashMap<String, Int>()
    private var purgeAll = false

    // Member accounts: token -> phone; phone -> SMS code and when it was sent.
    private val tokens = HashMap<String, String>()
    val codes = HashMap<String, String>()
    private val sentAt = HashMap<String, Long>()
    private val deleted = HashSet<String>()

    /** Requests seen, as "METHOD path", for tests that check what was fetched. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private var server: HttpServer? = null
    val port: Int get() = server!!.address.port

    /** Starts the server once per JVM and points the app's https hosts at it. */
    @Synchronized
    fun start(): Service {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.reply(500, it.toString().toByteArray()) } }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "service-stub").apply { isDaemon = true } }
                start()
            }
            reset()
        }
        LocalHttps.install(port)
        return this
    }

    /** Back to the data as stored in stubs/data, with no accounts. */
    @Synchronized
    fun reset() {
        sutras.clear(); lessons.clear(); hidden.clear(); purge.clear(); failing.clear(); purgeAll = false
        tokens.clear(); codes.clear(); sentAt.clear(); deleted.clear(); requests.clear()
        LocalHttps.online = true
        File(data, "sutras").listFiles()!!.sortedBy { it.name }.forEach { dir ->
            sutras[dir.name] = read(File(dir, "sutra.json"))
            dir.listFiles()!!.filter { it.name != "sutra.json" }.forEach {
                lessons["${dir.name}/${it.nameWithoutExtension}"] = read(it)
            }
        }
    }

    // —— What tests change ——

    /** Leaves a sutra out of the catalog (its files are still served by path). */
    @Synchronized fun drop(id: String) { hidden += id }

    /** Moves a lesson to a new date and tells clients through the sutra's redirects. */
    @Synchronized
    fun redirect(id: String, old: String, new: String) {
        val sutra = sutras.getValue(id)
        val refs = sutra.getValue("lessons").jsonArray.map { ref ->
            val o = ref.jsonObject
            if (o.str("date") == old) JsonObject(o + ("date" to JsonPrimitive(new))) else o
        }
        val redirects = (sutra["redirects"] as? JsonObject ?: JsonObject(emptyMap())) + (old to JsonPrimitive(new))
        sutras[id] = JsonObject(sutra + ("lessons" to JsonArray(refs)) + ("redirects" to JsonObject(redirects)))
        val lesson = lessons.remove("$id/$old")!!
        lessons["$id/$new"] = JsonObject(lesson + ("date" to JsonPrimitive(new)))
    }

    /** Marks a lesson as edited; a new audio key means new audio. */
    @Synchronized
    fun update(id: String, date: String, audioKey: String? = null) {
        val lesson = lessons.getValue("$id/$date")
        var changed = lesson + ("updatedAt" to JsonPrimitive(java.time.Instant.now().toString()))
        val audio = lesson["audio"]
        if (audioKey != null && audio is JsonObject) changed = changed + ("audio" to JsonObject(audio + ("key" to JsonPrimitive(audioKey))))
        lessons["$id/$date"] = JsonObject(changed)
    }

    /** Answers every request for this path with an error status. */
    @Synchronized fun fail(path: String, status: Int) { failing[path] = status }

    @Synchronized fun purge(id: String, at: String) { purge += id to at }
    @Synchronized fun purgeAll() { purgeAll = true }
    @Synchronized fun expireTokens() { tokens.clear() }

    /** Signs a phone in as sms-login would, without the SMS. */
    @Synchronized fun token(phone: String): String = UUID.randomUUID().toString().also { tokens[it] = phone }

    /** The next signed request gets a renewed token in X-Member-Token. */
    @Volatile var renew = false

    /** Off line, every request fails to connect. */
    var online: Boolean
        get() = LocalHttps.online
        set(value) { LocalHttps.online = value }

    // —— Serving ——

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} $path"
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val phone = bearer?.let { synchronized(this) { tokens[it] } }
        if (phone != null && renew) synchronized(this) {
            renew = false
            tokens.remove(bearer)
            ex.responseHeaders.add("X-Member-Token", token(phone))
        }
        val authorized = ex.requestHeaders.containsKey("Authorization")
        val failure = synchronized(this) { failing[path] }
        when {
            failure != null -> ex.reply(failure)
            ex.requestMethod == "POST" -> member(ex, path, phone)
            path == "$DATA/sutras.json" -> if (authorized && phone == null) ex.reply(401) else ex.json(index(phone != null))
            path.startsWith("$DATA/") -> lesson(ex, path.removePrefix("$DATA/").removeSuffix(".json"), phone, authorized)
            path == "/api/member/me" -> if (phone == null) ex.reply(401) else ex.json(buildJsonObject { put("phone", phone) })
            path.startsWith("/audio/") -> audio(ex, path.removePrefix("/audio/"))
            path == "/privacy/" -> ex.reply(200, File(data, "privacy/index.html").readBytes(), "text/html; charset=utf-8")
            else -> {
                val file = File(data, path.trimStart('/'))
                if (path.contains("..") || !file.isFile) ex.reply(404) else ex.reply(200, file.readBytes())
            }
        }
    }

    @Synchronized
    private fun index(member: Boolean): JsonObject {
        val visible = sutras.filter { (id, s) -> id !in hidden && (member || !s.isMember()) }.keys
        return buildJsonObject {
            put("sutras", JsonArray(visible.map { JsonPrimitive(it) }))
            put("members", JsonArray(visible.filter { sutras.getValue(it).isMember() }.map { JsonPrimitive(it) }))
            put("purge", JsonArray(purge.map { (id, at) -> buildJsonObject { put("id", id); put("at", at) } }))
            put("purgeAll", purgeAll)
        }
    }

    private fun lesson(ex: HttpExchange, rest: String, phone: String?, authorized: Boolean) {
        val id = rest.substringBefore('/')
        val body = synchronized(this) {
            val sutra = sutras[id]
            if (sutra != null && sutra.isMember() && phone == null) return ex.reply(if (authorized) 401 else 404)
            if (rest.endsWith("/sutra")) sutra?.let { JsonObject(it - "member") } else lessons[rest]
        }
        if (body == null) ex.reply(404) else ex.json(body)
    }

    /** A mono 8-bit PCM WAV as long as the lesson whose audio has this key. */
    private fun audio(ex: HttpExchange, key: String) {
        val seconds = synchronized(this) {
            lessons.values.mapNotNull { it["audio"] as? JsonObject }.firstOrNull { it.str("key") == key }?.getValue("duration")?.jsonPrimitive?.int
        } ?: return ex.reply(404)
        ex.reply(200, wav(seconds), "audio/wav")
    }

    fun wav(seconds: Int): ByteArray {
        val samples = SAMPLE_RATE * seconds
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(SAMPLE_RATE); putInt(SAMPLE_RATE); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(samples)
        }
        val out = ByteArrayOutputStream(44 + samples)
        out.write(head.array())
        for (i in 0 until samples) out.write((128 + 40 * sin(2 * PI * 440 * i / SAMPLE_RATE)).toInt())
        return out.toByteArray()
    }

    // —— Member accounts ——

    private fun member(ex: HttpExchange, path: String, phone: String?) {
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        synchronized(this) {
            when (path) {
                "/api/member/sms" -> {
                    val to = body.str("phone") ?: return ex.error(400, "手机号不对")
                    val wait = SMS_INTERVAL - (System.currentTimeMillis() - (sentAt[to] ?: 0L)) / 1000
                    if (wait > 0) return ex.error(429, "请 $wait 秒后再试")
                    sentAt[to] = System.currentTimeMillis()
                    codes[to] = "%04d".format((0..9999).random())
                    ex.json(buildJsonObject { put("interval", SMS_INTERVAL) })
                }
                "/api/member/sms-login" -> {
                    val to = body.str("phone")
                    if (to == null || codes[to] == null || codes[to] != body.str("code")) return ex.error(400, "验证码不对，请再看一下短信。")
                    codes.remove(to); deleted.remove(to)
                    val token = UUID.randomUUID().toString()
                    tokens[token] = to
                    ex.json(buildJsonObject { put("token", token) })
                }
                "/api/member/logout" -> { tokens.values.removeAll { it == phone }; ex.json(JsonObject(emptyMap())) }
                "/api/member/delete-account" -> {
                    if (phone == null) return ex.error(401, "登录已失效")
                    tokens.values.removeAll { it == phone }; deleted += phone
                    ex.json(JsonObject(emptyMap()))
                }
                else -> ex.reply(404)
            }
        }
    }

    // —— Helpers ——

    private fun read(f: File) = Json.parseToJsonElement(f.readText()).jsonObject
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content
    private fun JsonObject.isMember() = (this["member"] as? JsonPrimitive)?.content == "true"
    private fun HttpExchange.json(o: JsonObject) = reply(200, o.toString().toByteArray(), "application/json; charset=utf-8")
    private fun HttpExchange.error(code: Int, message: String) =
        reply(code, buildJsonObject { put("error", message) }.toString().toByteArray(), "application/json; charset=utf-8")

    private fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0), type: String? = null) {
        type?.let { responseHeaders.add("Content-Type", it) }
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.use { it.write(body) } else close()
    }
}
