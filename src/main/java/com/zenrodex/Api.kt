/*
 * Fetches server data as bytes and chooses between the on-device copy in Store and a fresh
 * download. A cacheFirst request with a local copy, or a path whose id is in Library.retained,
 * never touches the network. Otherwise an HTTP GET runs, and member paths send and refresh the
 * Member token. If that fails, the stored copy is used.
 */
package com.zenrodex

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 服务器接口。路径就是服务器的路径。
object Api {
    const val BASE = "https://service.example"
    val dataPrefix: String get() = "/api/member/data"
    val privacy: String get() = "${BASE}/privacy/"

    /**
     * fresh is true only when the bytes came from a 200 response.
     */
    class Result(val data: ByteArray, val fresh: Boolean)

    // 拿经文数据：有网络就下载最新的再返回，没网络才用下载到手机的拷贝。
    suspend fun fetch(path: String, cacheFirst: Boolean = false): Result = withContext(Dispatchers.IO) {
        /**
         * If there is no local copy, this falls through to the normal path.
         */
        if (cacheFirst) Store.read(path)?.let { return@withContext Result(it, false) }

        /**
         * Retained lectures are served only from the phone, and a missing copy throws instead of
         * downloading.
         */
        if (MemberCache.sutraId(path)?.let { Library.retained.contains(it) } == true) {
            val local = Store.read(path) ?: throw AppError(L("这一讲没有留在手机上"))
            return@withContext Result(local, false)
        }

        val response: Pair<Int, ByteArray>? = try {
            (URL(BASE + path).openConnection() as HttpURLConnection).let { http ->
                http.connectTimeout = 15_000
                http.readTimeout = 15_000
                http.useCaches = true

                val signed = path.startsWith("/api/member/")
                if (signed) Member.token?.let { http.setRequestProperty("Authorization", "Bearer $it") }

                val code = http.responseCode
                // Reading the header after responseCode makes sure the response has arrived, so a
                // rotated token is saved.
                if (signed) http.getHeaderField("X-Member-Token")?.let { Member.save(it) }

                // A body other than 200 is dropped as an empty array.
                val body = if (code == 200) http.inputStream.use { it.readBytes() } else ByteArray(0)
                http.disconnect()
                code to body
            }
        } catch (_: IOException) {
            null
        }

        if (response == null) {
            // 没有网络：退回下载到手机上的拷贝。
            return@withContext Result(
                Store.read(path) ?: throw AppError(L("没有网络连接，这部分内容还没有下载到手机上")),
                false
            )
        }

        val (code, body) = response
        /**
         * A 401 on a path outside /api/member/ falls through to the stored-copy fallback at 64.
         */
        if (code == 401 && path.startsWith("/api/member/")) {
            Member.forget()
            throw AppError.loginExpired()
        }
        if (code == 404) {
            // The local copy is deleted so a withdrawn lecture is not served offline later.
            Store.remove(path)
            throw AppError.gone()
        }
        if (code != 200) {
            return@withContext Result(
                Store.read(path) ?: throw AppError(L("服务器返回 {0}：{1}", code, path)),
                false
            )
        }

        /**
         * Only 200 bodies overwrite the stored copy.
         */
        Store.write(body, path)
        Result(body, true)
    }

    // 经文数据以字节返回，cacheFirst=true 表示直接用下载到手机的拷贝，不等网络。
    suspend fun data(path: String, cacheFirst: Boolean = false): ByteArray =
        fetch(path, cacheFirst).data

    suspend fun text(path: String): String = String(data(path), Charsets.UTF_8)
}
