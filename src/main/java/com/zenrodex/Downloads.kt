/*
 * Keeps lessons available offline: a JSON index of download records keyed by play item id, a
 * Compose-observable queue with per-item progress, and two persisted settings. init must run
 * first, because it sets the lateinit fields and loads the settings and the index. download adds
 * items to the queue and starts one worker coroutine on the main scope. The worker runs fetch for
 * the head of the queue, one item at a time; fetch stores the lesson data, images and audio, then
 * writes a record and saves the index. reconcile moves records to their current catalog items and
 * refreshes outdated ones, and remove deletes a record plus its audio once no other record uses
 * it.
 */
package com.zenrodex

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

object Downloads {
    /**
     * Records keyed by item id; reconcile can re-key a record when its item's id changes.
     */
    val records = mutableStateMapOf<String, DownloadRecord>()
    val queue = mutableStateListOf<PlayItem>()
    /**
     * Fraction from 0 to 1 per item id. It is set to 0 when the item is queued and removed when
     * the worker finishes with the item.
     */
    val progress = mutableStateMapOf<String, Float>()
    var autoDownload by mutableStateOf(true); private set
    var deleteFinished by mutableStateOf(false); private set
    /**
     * Holds the last failure message; every successful fetch clears it, so it reflects only the
     * most recent outcome.
     */
    var error by mutableStateOf<String?>(null)

    private lateinit var indexFile: File
    private val scope = MainScope()
    private var worker: Job? = null
    /**
     * The fetch job for the head of the queue, which cancel can stop without ending the worker
     * loop.
     */
    private var currentJob: Job? = null
    private lateinit var connectivity: ConnectivityManager
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        autoDownload = prefs.getBoolean("autoDownload", true)
        deleteFinished = prefs.getBoolean("deleteFinished", false)
        connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        indexFile = File(context.filesDir, "downloads.json")
        // If the index is missing or fails to decode as a whole, nothing is added and records stay
        // empty.
        runCatching {
            json.decodeFromString(ListSerializer(DownloadRecord.serializer()), indexFile.readText())
                .forEach { records[it.item.id] = it }
        }
    }

    /**
     * Only finished records count; an item that is still queued returns false.
     */
    fun isDownloaded(item: PlayItem) = records.containsKey(item.id)
    val totalBytes get() = records.values.sumOf { it.bytes }
    /**
     * Returns null unless the stored audio exists as a regular file.
     */
    fun localAudio(key: String) = Store.file(key).takeIf { it.isFile }

    /**
     * Items that are already downloaded or queued are skipped, so repeated calls add no
     * duplicates; startWorker does nothing while the worker is running.
     */
    fun download(items: List<PlayItem>) {
        for (item in items) {
            if (isDownloaded(item) || item in queue) continue
            queue += item
            progress[item.id] = 0f
        }
        startWorker()
    }

    fun cancel(item: PlayItem) {
        // The in-flight download is cancelled (the worker then drops it from the queue);
        // queued items just leave the list.
        if (queue.firstOrNull() == item) currentJob?.cancel()
        else { queue -= item; progress.remove(item.id) }
    }

    /**
     * Example: two records share audio key K. Removing the first keeps K's file; removing the
     * second deletes it.
     */
    fun remove(item: PlayItem) {
        val record = records.remove(item.id) ?: return
        val audioKey = record.audioKey
        if (audioKey != null) {
            // Only delete the audio file if no other record still references it.
            if (records.values.none { it.audioKey == audioKey }) Store.file(audioKey).delete()
            else { save(); AppPlayer.onDownloadsChanged(); return }
        }
        save(); AppPlayer.onDownloadsChanged()
    }

    fun changeAutoDownload(on: Boolean) { autoDownload = on; prefs.edit().putBoolean("autoDownload", on).apply() }
    fun changeDeleteFinished(on: Boolean) { deleteFinished = on; prefs.edit().putBoolean("deleteFinished", on).apply() }

    suspend fun reconcile(sutras: List<Sutra>) {
        val byId = sutras.associateBy { it.id }
        // Iterates over a snapshot because the loop adds, re-keys and removes records.
        for (record in records.values.toList()) {
            val item = record.item
            val sutra = byId[item.sutra]
            if (sutra == null) { remove(item); continue }
            var date = item.date
            // A date with no lesson is mapped through the sutra's redirects, if there is one,
            // before the item is looked up.
            if (sutra.lessons.none { it.date == date }) sutra.redirects?.get(date)?.let { date = it }
            val newItem = sutra.playItems.find { it.date == date }
            if (newItem == null) { remove(item); continue }
            var moved = record.copy(item = newItem)
            // The old key is dropped first so that a renamed item does not leave a duplicate
            // record.
            if (newItem.id != item.id) records.remove(item.id)
            records[newItem.id] = moved

            // Refetch the lesson data to see whether it changed since the download.
            val dataPath = Library.dataPath(newItem.sutra, newItem.date)
            // The refresh is skipped when the fetch or the parse fails, when the response is not
            // fresh, or when updatedAt is unchanged.
            val fresh = runCatching { Api.fetch(dataPath) }.getOrNull() ?: continue
            if (!fresh.fresh) continue
            val lesson = runCatching { Lesson(fresh.data) }.getOrNull() ?: continue
            if (lesson.meta.updatedAt == record.updatedAt) continue

            // Images are fetched again and each failure is ignored.
            for (path in lesson.imagePaths) runCatching { Api.data(path, true) }

            val oldAudioKey = record.audioKey
            if (lesson.meta.audio?.key != oldAudioKey) {
                // The audio changed: drop the old download and fetch it again.
                remove(newItem)
                // remove has already cleared the record, so download's isDownloaded check lets the
                // item back into the queue.
                download(listOf(newItem))
            } else {
                // The size is recomputed from what is stored now: data plus images plus the audio,
                // if any.
                val bytes = Store.size(dataPath) + lesson.imagePaths.sumOf { Store.size(it) } +
                    (record.audioKey?.let { Store.size(it) } ?: 0L)
                moved = moved.copy(bytes = bytes, updatedAt = lesson.meta.updatedAt)
                records[newItem.id] = moved
            }
        }
        // Saves once, so the remapped keys are written even when no lesson changed.
        save()
    }

    fun autoDownloadNewest(sutras: List<Sutra>) {
        val net = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        // Returns when the setting is off, when the capabilities are null, or when the network is
        // metered.
        if (!autoDownload || net?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true) return
        // The newest lesson with audio of each ongoing sutra is auto-downloaded at most once;
        // a flag marks each one that has been offered.
        val newest = sutras.filter { it.ongoing }
            .mapNotNull { it.playItems.lastOrNull { item -> item.hasAudio } }
        download(newest.filter { !Progress.finished(it) && !Progress.flag("autoDownloaded.${it.id}") })
        // Flags are set for every newest item, including finished ones, so none of them is offered
        // on a later call.
        newest.forEach { Progress.setFlag("autoDownloaded.${it.id}") }
    }

    private fun startWorker() {
        if (worker?.isActive == true) return
        worker = scope.launch {
            while (queue.isNotEmpty()) {
                val item = queue.first()
                // A child job lets cancel stop just this item. join returns after completion,
                // failure or cancellation alike, and the item then leaves the queue.
                currentJob = launch { fetch(item) }
                currentJob?.join()
                queue -= item
                progress.remove(item.id)
            }
        }
    }

    private suspend fun fetch(item: PlayItem) {
        try {
            Reader.prepare()
            val dataPath = Library.dataPath(item.sutra, item.date)
            val lesson = Lesson(Api.data(dataPath))
            var bytes = Store.size(dataPath)
            for (path in lesson.imagePaths) { Api.data(path, true); bytes += Store.size(path) }
            val audioKey = lesson.meta.audio?.key
            if (audioKey != null) {
                // If the audio file already exists (for example, another item shares the key), it
                // is not downloaded again, but its size still counts.
                if (localAudio(audioKey) == null) {
                    downloadFile(Reader.audioUrl(audioKey), Store.file(audioKey)) { progress[item.id] = it }
                }
                bytes += Store.size(audioKey)
            }
            records[item.id] = DownloadRecord(
                item, audioKey, bytes, System.currentTimeMillis(), lesson.meta.updatedAt)
            save()
            AppPlayer.onDownloadsChanged()
            error = null
        } catch (e: CancellationException) {
            throw e // Cancellation is not reported as an error.
        } catch (e: Exception) {
            // On failure no record is written; the worker still drops the item, so the user must
            // queue it again.
            error = L("「{0}」下载失败：{1}", item.title, e.message)
        }
    }

    private suspend fun downloadFile(url: String, dest: File, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            // Data goes to a .part file that replaces dest only after a complete read, so dest
            // never holds partial audio.
            val part = File(dest.path + ".part")
            dest.parentFile?.mkdirs()
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                if (connection.responseCode != 200)
                    throw AppError(L("服务器返回 {0}", connection.responseCode))
                // The value is -1 when the length is unknown, and then no progress is reported.
                val total = connection.contentLengthLong
                var done = 0L
                var lastReport = 0L
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // At most one report per 256KB, on the main thread.
                            if (total > 0 && done - lastReport > 262144) {
                                lastReport = done
                                withContext(Dispatchers.Main) { onProgress(done.toFloat() / total) }
                            }
                        }
                    }
                }
                if (!part.renameTo(dest)) throw AppError(L("保存音频失败"))
            } finally { // Cancel / failure / completion alike: disconnect and leave no partial file behind.
                connection.disconnect()
                // After a successful rename the .part file no longer exists, so this delete only
                // matters on failure.
                part.delete()
            }
        }

    private fun save() {
        // Sorting by download time keeps the file order stable; the data is written to a temp file
        // that is then renamed over the index.
        val records = records.values.sortedBy { it.downloadedAt }
        val tmp = File(indexFile.path + ".tmp")
        tmp.writeText(json.encodeToString(ListSerializer(DownloadRecord.serializer()), records))
        tmp.renameTo(indexFile)
    }
}
