package com.zenrodex

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The fetched sutra catalog shared across screens, kept for the process lifetime.
 */
object Library {
    var sutras by mutableStateOf<List<Sutra>>(emptyList())
        private set

    /**
     * Ids of cached sutras kept visible from local storage because the current
     * server catalog omits them.
     */
    @Volatile
    var retained: Set<String> = emptySet()
        private set

    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun sutra(id: String): Sutra? = sutras.find { it.id == id }

    private val refreshing = Mutex()

    // Time of the last successful refresh, on SystemClock.elapsedRealtime()'s
    // monotonic clock.
    private var loadedAt = 0L

    suspend fun load() {
        // A caller arriving during a refresh waits for it to finish instead of
        // starting another one.
        if (refreshing.isLocked) {
            refreshing.withLock { }
            return
        }
        refreshing.withLock { refresh() }
    }

    private suspend fun refresh() {
        loading = true
        try {
            Reader.prepare()
            val index = fetchRetrying("${Api.dataPrefix}/sutras.json")
            val members = json
                .decodeFromString(MemberIndex.serializer(), index.data.decodeToString())
            val names = members.sutras
            // Purge instructions are applied only when the index came back fresh, never from a
            // non-fresh result.
            if (index.fresh) {
                if (members.purgeAll) {
                    MemberCache.wipe()
                    Member.forget()
                }
                MemberCache.applyPurge(members.purge, names.toSet())
            }
            MemberCache.saw(members.members)
            val outs = mutableListOf<Sutra>()
            // Stays true only while the index and every sutra came back fresh.
            var complete = index.fresh
            for (name in names) {
                try {
                    val result = fetchRetrying("${Api.dataPrefix}/$name/sutra.json")
                    outs += json.decodeFromString(Sutra.serializer(), result.data.decodeToString())
                    complete = complete && result.fresh
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    complete = false
                }
            }
            // Cached sutras the catalog omits stay visible from local storage.
            val retainedIds = mutableSetOf<String>()
            // Sorting keeps retained sutras appended after the catalog in a stable id order.
            for (id in MemberCache.known().keys.sorted()) {
                if (id !in names) {
                    val sutra = MemberCache.cachedSutra(id)
                    if (sutra != null) {
                        outs += sutra
                        retainedIds += id
                    }
                }
            }
            retained = retainedIds
            sutras = outs
            error = null
            loadedAt = SystemClock.elapsedRealtime()
            if (complete) {
                // Redirects and reconciles run only against a complete, fresh catalog.
                Progress.applyRedirects(outs)
                History.applyRedirects(outs)
                AppPlayer.reconcile(outs)
                Downloads.reconcile(outs)
            }
            // Only sutras in the current catalog are auto-downloaded, never retained ones.
            Downloads.autoDownloadNewest(outs.filter { it.id !in retainedIds })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The previous sutras stay in place and loadedAt is not advanced, so the next
            // refreshIfStale call tries again.
            error = e.message
        } finally {
            loading = false
        }
    }

    suspend fun refreshIfStale() {
        // A loadedAt of 0 means no successful refresh yet; 30 * 60_000 ms is 30 minutes.
        if (loadedAt != 0L &&
            SystemClock.elapsedRealtime() - loadedAt < 30 * 60_000L
        ) return
        load()
    }

    fun dataPath(sutra: String, date: String) = "${Api.dataPrefix}/$sutra/$date.json"

    suspend fun lesson(sutra: String, date: String): Lesson {
        return Lesson(Api.data(dataPath(sutra, date)))
    }

    /** Retries once when the login has expired. */
    private suspend fun fetchRetrying(path: String): Api.Result = try {
        Api.fetch(path)
    } catch (e: AppError) {
        // Only the expired-login message earns a second attempt; any other error propagates.
        if (e.message != AppError.LOGIN_EXPIRED) throw e
        Api.fetch(path)
    }
}
