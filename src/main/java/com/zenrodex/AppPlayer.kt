/*
 * Holds one app-wide ExoPlayer and mirrors its state into Compose state fields that the UI reads,
 * while callers drive it through play, resume, seek, sleep and close. init must run first, because
 * it sets the context, the preferences and the player that every other method uses. A lesson
 * starts through load, which plays a local audio file at once or fetches the lesson data in a
 * coroutine to find the audio. applyMedia then hands the item to Exo, and syncExoQueue keeps at
 * most one follow-up item queued behind it, chosen by the play mode and sleep settings. Listener
 * callbacks and a half-second tick feed back into current, time, duration, saved progress and the
 * sleep deadline.
 */
package com.zenrodex

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 全局音频播放器:持有 ExoPlayer,管理当前课、续播队列、进度与睡眠定时,
 * 并通过 MediaController 连接 PlaybackService。
 */
object AppPlayer {

    // MARK: - State

    var current: PlayItem? by mutableStateOf(null); private set
    /**
     * Only setLast changes it, and setLast also stores it as JSON under lastItem so that init can
     * restore it.
     */
    var lastItem: PlayItem? by mutableStateOf(null); private set   // 最近听的那一课(关闭清了 current 后仍在)

    var isPlaying by mutableStateOf(false); private set
    var loading by mutableStateOf(false); private set
    /**
     * Both values are in seconds. tick refreshes them from Exo's millisecond values every half
     * second.
     */
    var time by mutableStateOf(0.0); private set
    var duration by mutableStateOf(0.0); private set

    var rate by mutableStateOf(1.0f); private set
    var playMode by mutableStateOf(PlayMode.SEQUENTIAL); private set
    var sleepAt by mutableStateOf<Long?>(null); private set          // epoch 毫秒截止戳
    var sleepAfterLesson by mutableStateOf(false); private set       // 本课播完后停
    /**
     * The UI can set this itself. load and lesson transitions reset it to null.
     */
    var error by mutableStateOf<String?>(null)

    /**
     * These lists are choices to offer. changeRate and sleep accept any value, not only these.
     */
    val rates: List<Float> = listOf(0.75f, 1.00f, 1.25f, 1.5f, 2.0f)
    val sleepOptions: List<Int> = listOf(10, 20, 30, 40, 50, 60, 90, 120, 150)  // 分钟

    // MARK: - Internals

    private lateinit var appContext: Context
    /**
     * Outside code can read the same player instance but cannot replace it. init creates it once.
     */
    lateinit var exo: ExoPlayer
        private set
    private lateinit var prefs: SharedPreferences
    private val scope = MainScope()
    /**
     * Holds the latest online load. load cancels it before starting another, and the job's finally
     * block compares itself against it before clearing loading.
     */
    private var loadJob: Job? = null
    private var lastSaved = 0.0      // 上次落盘的进度秒,变化够大才再写,别每 tick 一次
    /**
     * Holds the pending or connected controller future. connectService reuses it rather than
     * building a second one.
     */
    private var controller: ListenableFuture<MediaController>? = null

    /** 当前可播列表(通常是一整部经的课目);autoNext 据此续播。 */
    private var playlist: List<PlayItem> = emptyList()

    // MARK: - Setup

    fun init(context: Context) {
        // Keeping the application context avoids holding an Activity for the life of this
        // singleton.
        appContext = context.applicationContext
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        rate = prefs.getFloat("rate", 1.0f)
        val savedMode = prefs.getString("playMode", null)
        // Both the saved mode id and the autoNext flag go to PlayMode.from. changePlayMode writes
        // both keys.
        playMode = PlayMode.from(savedMode, prefs.getBoolean("autoNext", true))
        lastItem = prefs.getString("lastItem", null)?.let {
            // A stored item that no longer decodes gives null instead of failing startup.
            runCatching { json.decodeFromString(PlayItem.serializer(), it) }.getOrNull()
        }

        exo = ExoPlayer.Builder(appContext)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true  // 让 Exo 处理音频焦点
            )
            .setHandleAudioBecomingNoisy(true)   // 拔耳机自动暂停
            .setWakeMode(C.WAKE_MODE_LOCAL)      // 播放时持 CPU 锁,锁屏不被杀后台
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(15_000)
            .build()

        // Player events become state changes here: playback start records history, a stop saves
        // progress, transitions switch lessons, an ended state triggers continuation, and errors
        // fill error.
        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                // 播放开始瞬间记一次"学过"(0 秒课也算听过;每轮播放只记一次)
                if (playing && !isPlaying) current?.let { History.record(it) }
                isPlaying = playing
                // 暂停/停止:立刻落盘,划走听半边也不丢进度
                if (!playing) saveProgress()
            }
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // 队列被改动(换课、增删队列项)引起的转场不算换课
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) return
                handleMediaItemTransition(mediaItem, reason)
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Exo ends only when nothing follows in its queue and repeat is off, so didFinish
                // handles the continuation itself.
                if (state == Player.STATE_ENDED) didFinish()
            }
            override fun onPlayerError(err: PlaybackException) {
                error = err.localizedMessage ?: L("音频播放失败")
            }
        })

        // 0.5 秒轮询一次进度:驱动界面拖条、5 秒一次的落盘、睡眠定时到点检查
        scope.launch {
            while (isActive) {
                // Because of this 500 ms delay, time and the sleep check can lag by up to half a
                // second.
                delay(500)
                tick()
            }
        }
    }

    // MARK: - Queue

    /** 从一部经/详情某课主动播放。playlist 是整部经课目(续播顺序,传入空列表则沿用原列表)。 */
    fun play(item: PlayItem, playlist: List<PlayItem>) {
        // An empty list keeps the earlier playlist, so a caller that has only the item still
        // continues within the same list.
        if (playlist.isNotEmpty()) this.playlist = playlist
        val isSame = current?.id == item.id
        // Same lesson but Exo has no media (after close, for instance), so it falls through to a
        // full load.
        // So does Exo holding another lesson's media while this one's audio is fetched.
        if (isSame && exo.currentMediaItem?.mediaId == item.id) {
            // 同一课:不重载,直接继续
            current = item
            // The queue is rebuilt because the play mode, the sleep setting or the downloads may
            // have changed since it was built.
            syncExoQueue()
            resume()
            return
        }
        // 换课:加载音频
        load(item)
    }

    /** 继续当前 / 续上次的课。 */
    fun resume() {
        // With nothing current, resume falls back to lastItem, which is how the last lesson
        // continues after close or a restart.
        val target = current ?: lastItem
        if (target != null) {
            ensurePlaylist(target)
            // After close or a fresh start Exo has no media, so the lesson is loaded from scratch
            // instead of calling play.
            if (exo.currentMediaItem == null) {
                load(target)
                return
            }
        }
        // 上一课放完(STATE_ENDED 停在末尾)再按播放要从头来,否则 play() 没效果
        if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0)
        exo.play()
        connectService()
    }

    fun pause() {
        exo.pause()
        saveProgress()
    }

    fun toggle() {
        if (isPlaying) pause() else resume()
    }

    /** 跳到绝对秒数。 */
    fun seek(t: Double) {
        // The upper bound is duration when it is known; with duration 0 it is t itself, so only
        // negative values are clamped. For example, duration 600 and t 650 give 600, and duration
        // 0 and t -3 give 0.
        val clamped = t.coerceIn(0.0, if (duration > 0) duration else maxOf(t, 0.0))
        // time is set at once so the UI moves before the next tick reads Exo's position.
        time = clamped
        exo.seekTo((clamped * 1000).toLong())
        saveProgress()
    }

    /** 前后跳若干秒。 */
    fun skip(seconds: Double) {
        // For example, skip(-15) at time 10 becomes seek(-5), which seek clamps to 0.
        seek(time + seconds)
    }

    fun changeRate(r: Float) {
        rate = r
        prefs.edit().putFloat("rate", r).apply()
        // applyMedia also applies rate each time a new item is set.
        exo.playbackParameters = PlaybackParameters(r)
    }

    // MARK: - Play mode

    fun changePlayMode(mode: PlayMode) {
        playMode = mode
        prefs.edit()
            .putString("playMode", mode.id)
            .putBoolean("autoNext", mode == PlayMode.SEQUENTIAL || mode == PlayMode.LOOP_ALL)
            .apply()
        // Exo's queue and repeat mode depend on playMode, so they are rebuilt immediately.
        syncExoQueue()
    }

    // MARK: - Close

    /** 关闭播放器:停止并清空列表。 */
    fun close() {
        // Progress is saved first, because saveProgress returns early once current is null.
        saveProgress()
        loadJob?.cancel()
        // 先关掉单曲循环再清空
        exo.repeatMode = Player.REPEAT_MODE_OFF
        exo.stop()
        exo.clearMediaItems()
        // lastItem is kept, so resume can reopen this lesson later.
        current = null
        // cancelSleep calls syncExoQueue, which returns at once now that current is null.
        cancelSleep()
    }

    // MARK: - Next / Previous

    /** 下一课(整部经内,按原文序)。最后一课时仅列表循环模式回到第一课,否则返回 null。 */
    val nextItem: PlayItem?
        get() {
            val cur = current ?: return null
            // Unlike nextAutoItem, this ignores STOP, LOOP_ONE and sleepAfterLesson. For example,
            // with audio lessons [a, b, c] and current c, it gives a only in LOOP_ALL.
            val list = audioPlaylist(cur)
            val i = list.indexOfFirst { it.id == cur.id }
            // A current item missing from the audio list, such as a lesson without audio, has no
            // neighbour.
            if (i < 0) return null
            if (i + 1 < list.size) return list[i + 1]
            if (playMode == PlayMode.LOOP_ALL && list.size > 1) return list.first()
            return null
        }

    val previousItem: PlayItem?
        get() {
            val cur = current ?: return null
            val list = audioPlaylist(cur)
            val i = list.indexOfFirst { it.id == cur.id }
            if (i < 0) return null
            if (i > 0) return list[i - 1]
            // The size check keeps a one-lesson list from wrapping onto itself.
            if (playMode == PlayMode.LOOP_ALL && list.size > 1) return list.last()
            return null
        }

    fun playNext() {
        // Even a neighbour that is already queued goes through load, which replaces Exo's media.
        nextItem?.let { load(it) }
    }
    fun playPrevious() {
        previousItem?.let { load(it) }
    }

    // MARK: - Sleep

    fun sleep(minutes: Int) {
        // The Long literal makes the product a Long. For example, 90 minutes puts the deadline
        // 5,400,000 ms after now.
        sleepAt = System.currentTimeMillis() + minutes * 60_000L
        sleepAfterLesson = false
        // The two sleep kinds exclude each other. The queue is rebuilt because sleepAfterLesson
        // stops nextAutoItem from queueing anything.
        syncExoQueue()
    }
    fun sleepAtEndOfLesson() {
        sleepAt = null
        sleepAfterLesson = true
        // With this flag set, syncExoQueue turns repeat off and queues nothing, so Exo ends after
        // this lesson and didFinish sees the flag.
        syncExoQueue()
    }
    fun cancelSleep() {
        sleepAt = null
        sleepAfterLesson = false
        syncExoQueue()
    }

    // MARK: - Persistence

    fun saveProgress() {
        val cur = current ?: return
        // A time of 0 is skipped, so a lesson that has just started or just finished does not
        // write a zero position.
        if (time <= 0) return
        Progress.setTime(cur, time)
        // tick compares against lastSaved so that a save happens only after about 5 seconds of
        // movement.
        lastSaved = time
    }

    /** 下载/删除变化后重排播放队列。 */
    fun onDownloadsChanged() {
        // A newly downloaded next lesson can now be queued, because syncExoQueue queues only
        // lessons that have a local file.
        syncExoQueue()
    }

    /** 目录重算后把续播列表换上新 playItems,并重规整当前课与续听项。 */
    fun reconcile(sutras: List<Sutra>) {
        // 1) 正在播的那部经刷新队列
        val playingSutra = current?.sutra ?: playlist.firstOrNull()?.sutra
        // A sutra missing from the new list leaves the old playlist as it is.
        playingSutra?.let { id -> sutras.firstOrNull { it.id == id }?.let { playlist = it.playItems } }

        // 2) 续听项(lastItem)指向的课不在了 → 按 redirects 重指向,找不到则清掉
        lastItem?.let { last ->
            val s = sutras.firstOrNull { it.id == last.sutra }
            // redirects is read only when the sutra no longer has a lesson on last.date. A date
            // that is gone but mapped in redirects then resolves to the play item of the mapped
            // date.
            val redirected = last.date
                .takeUnless { d -> s?.lessons?.any { it.date == d } == true }
                ?.let { s?.redirects?.get(it) }
            val next = redirected ?: last.date
            // If the sutra or the target date is gone, found is null and setLast removes the
            // stored key.
            val found = s?.playItems?.firstOrNull { it.date == next }
            setLast(found)
            // 3) 正在播的恰是续听那一课:能跟则换上新项;不能跟且没在播就关闭
            if (current?.id == last.id) {
                if (found != null) {
                    current = found
                    syncExoQueue()
                } else if (!isPlaying) {
                    // A lesson that is still playing keeps playing even when it has disappeared
                    // from the catalogue.
                    close()
                }
            }
        }
    }

    // MARK: - Private

    private fun ensurePlaylist(item: PlayItem) {
        // playlist stays unchanged when it already holds the item or the sutra has no play items.
        if (playlist.any { it.id == item.id }) return
        Library.sutra(item.sutra)?.playItems
            ?.takeIf { it.isNotEmpty() }
            ?.let { playlist = it }
    }

    private fun audioPlaylist(cur: PlayItem): List<PlayItem> {
        // The Library fallback lets next and previous work when the playlist belongs to another
        // sutra. Filtering to items with audio skips lessons that have none.
        val source = if (playlist.any { it.id == cur.id }) {
            playlist
        } else {
            Library.sutra(cur.sutra)?.playItems ?: playlist
        }
        return source.filter { it.hasAudio }
    }

    private fun nextAutoItem(cur: PlayItem): PlayItem? {
        // This drives the automatic continuation used by the Exo queue and by didFinish.
        // sleepAfterLesson overrides every mode.
        if (sleepAfterLesson) return null
        return when (playMode) {
            PlayMode.STOP -> null
            PlayMode.LOOP_ONE -> cur
            PlayMode.SEQUENTIAL -> {
                val list = audioPlaylist(cur)
                val i = list.indexOfFirst { it.id == cur.id }
                // The last lesson yields null, so sequential play stops there.
                if (i >= 0 && i + 1 < list.size) list[i + 1] else null
            }
            PlayMode.LOOP_ALL -> {
                val list = audioPlaylist(cur)
                val i = list.indexOfFirst { it.id == cur.id }
                // The modulo wraps around. For example, index 2 of 3 gives index 0, and a one-item
                // list gives the same lesson, which syncExoQueue treats as single-lesson repeat.
                if (i >= 0 && list.isNotEmpty()) list[(i + 1) % list.size] else null
            }
        }
    }

    /** 这课已在本地的音频文件 URI;本地没有则返回 null。 */
    private fun localAudioUri(item: PlayItem): Uri? {
        // 下载记录里已有音频 key,先用它找本地文件
        Downloads.records[item.id]?.audioKey
            ?.let { Downloads.localAudio(it) }
            ?.let { return Uri.fromFile(it) }

        // 兜底:读本地课数据,从中取音频 key
        return Store.read(Library.dataPath(item.sutra, item.date))
            ?.let { runCatching { Lesson(it).meta.audio?.key }.getOrNull() }
            ?.let { Downloads.localAudio(it) }
            ?.let { Uri.fromFile(it) }
    }

    /**
     * The media id is the PlayItem id. play, the transition handler and syncExoQueue match Exo
     * items back to lessons by that id.
     */
    private fun buildMediaItem(item: PlayItem, uri: Uri): MediaItem {
        val md = MediaMetadata.Builder()
            .setTitle(item.title)
            .setArtist(item.sutraName)
            .setAlbumTitle(L("在音闻"))
            .build()
        return MediaItem.Builder()
            .setMediaId(item.id)
            .setUri(uri)
            .setMediaMetadata(md)
            .build()
    }

    /**
     * Keeps the in-memory lastItem and the stored JSON in step; null forgets both.
     */
    private fun setLast(item: PlayItem?) {
        lastItem = item
        prefs.edit().apply {
            if (item != null) putString("lastItem", json.encodeToString(PlayItem.serializer(), item))
            else remove("lastItem")
        }.apply()
    }

    /** 加载音频期间持一个 30 秒的 CPU 唤醒锁;拿不到则返回 null。 */
    private fun acquireLoadWakeLock(): PowerManager.WakeLock? = runCatching {
        // A missing PowerManager makes the whole function return null, the same as a failed
        // acquire.
        val power = appContext.getSystemService(PowerManager::class.java) ?: return null
        power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenrodex:player-load").apply {
            // Without reference counting, a single release frees the lock. The 30-second timeout
            // frees it if the release is never reached.
            setReferenceCounted(false)
            acquire(30_000)
        }
    }.getOrNull()

    /** 切到这一课(切态、续进度),本地有音频直接播,否则在线取音频地址。 */
    private fun load(item: PlayItem) {
        // The outgoing lesson's position is saved before current changes.
        saveProgress()
        ensurePlaylist(item)
        current = item
        setLast(item)
        duration = item.duration.toDouble()
        val prev = Progress.time(item)
        // 快播完(距结尾不足 15 秒)的课从头开始
        val start = if (prev >= duration - 15) 0.0 else prev
        time = start
        lastSaved = time
        error = null

        loadJob?.cancel()
        // A local file plays at once, with no network request and no loading state.
        localAudioUri(item)?.let { uri ->
            loading = false
            applyMedia(item, uri)
            return
        }

        loading = true
        // This path fetches the lesson data only to read its audio key, then prefers a local file
        // for that key over the streaming URL.
        loadJob = scope.launch {
            val wakeLock = acquireLoadWakeLock()
            try {
                val archive = Api.data(Library.dataPath(item.sutra, item.date))
                val key = Lesson(archive).meta.audio?.key ?: throw AppError(L("这一讲没有音频"))
                val uri = Downloads.localAudio(key)
                    ?.let { Uri.fromFile(it) }
                    ?: Uri.parse(Reader.audioUrl(key))
                // If the user switched lessons during the fetch, the result is dropped.
                if (current?.id == item.id) applyMedia(item, uri)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a superseded job ends without setting error.
                throw e
            } catch (e: Exception) {
                if (current?.id == item.id) error = e.message
            } finally {
                // 只有"还是这首"才解掉加载态——快速连点下,旧加载异常了不能误关新加载的转圈
                // "Still this one" means this job is still the latest load, even for a re-tap of the same lesson.
                if (loadJob == coroutineContext[Job]) loading = false
                // isHeld is false once the 30-second timeout has already released the lock.
                if (wakeLock?.isHeld == true) runCatching { wakeLock.release() }
            }
        }
    }

    private fun applyMedia(item: PlayItem, uri: Uri) {
        // Repeat is reset before the new item so that the previous lesson's single-lesson loop
        // cannot apply until syncExoQueue decides again.
        exo.repeatMode = Player.REPEAT_MODE_OFF
        // The start position comes from time, which load set from saved progress.
        exo.setMediaItem(buildMediaItem(item, uri), (time * 1000).toLong())
        exo.playbackParameters = PlaybackParameters(rate)
        exo.prepare()
        exo.play()
        connectService()               // 连上 MediaController,拉起播放服务
        // This runs after setMediaItem, so currentMediaItem is set and the next lesson can be
        // appended behind it.
        syncExoQueue()
    }

    /**
     * Trims Exo's playlist down to the current item, then queues at most one follow-up from
     * nextAutoItem, or sets REPEAT_MODE_ONE when that follow-up is the same lesson.
     */
    private fun syncExoQueue() {
        val cur = current ?: return
        if (exo.currentMediaItem == null) return
        val currentIndex = exo.currentMediaItemIndex
        if (exo.mediaItemCount > currentIndex + 1) {
            // The tail is removed before the head so that currentIndex stays valid. After both
            // removals the current item sits at index 0.
            exo.removeMediaItems(currentIndex + 1, exo.mediaItemCount)
        }
        if (currentIndex > 0) {
            exo.removeMediaItems(0, currentIndex)
        }
        val next = nextAutoItem(cur) ?: run {
            exo.repeatMode = Player.REPEAT_MODE_OFF
            return
        }
        if (next.id == cur.id) {
            exo.repeatMode = Player.REPEAT_MODE_ONE
            return
        }
        exo.repeatMode = Player.REPEAT_MODE_OFF
        // A next lesson without a local file is not queued. Exo then ends, and didFinish loads
        // that lesson online.
        val uri = localAudioUri(next) ?: return  // 只有这课真的未下载才进不了队列。
        exo.addMediaItem(buildMediaItem(next, uri))
    }

    private fun handleMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val prev = current ?: return
        // REPEAT_MODE_ONE loops arrive as REPEAT transitions rather than STATE_ENDED, so
        // completion is recorded here.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            // 单课循环回到开头:记一次完成,进度归零
            Progress.setFinished(prev)
            time = 0.0
            lastSaved = 0.0
            History.record(prev)
            return
        }
        val nextId = mediaItem?.mediaId ?: return
        if (nextId == prev.id) return
        // An item missing from the audio list is ignored, and current stays as it is.
        val next = audioPlaylist(prev).firstOrNull { it.id == nextId } ?: return

        // AUTO means the previous item played to its end. Any other reason only saves its
        // position.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            // 自动续到下一课:上一课算播完
            Progress.setFinished(prev)
            if (Downloads.deleteFinished && !playMode.loops) {
                Downloads.remove(prev)
            }
        } else {
            saveProgress()
        }

        current = next
        setLast(next)
        duration = next.duration.toDouble()
        val prevTime = Progress.time(next)
        // This follows the same 15-second rule as load. For example, with duration 600 a saved 300
        // seeks to 300, while a saved 590 stays at 0 where Exo began.
        if (prevTime > 0 && prevTime < duration - 15) {
            time = prevTime
            lastSaved = time
            exo.seekTo((prevTime * 1000).toLong())
        } else {
            time = 0.0
            lastSaved = 0.0
        }
        error = null
        History.record(next)
        // Re-syncing queues the lesson that follows the new current one.
        syncExoQueue()
    }

    private fun connectService() {
        val existing = controller
        if (existing != null) {
            // 正在连接或仍连着就复用;已断开则重建
            if (!existing.isDone || runCatching { existing.get().isConnected }.getOrDefault(false)) return
            controller = null
        }
        val ctx = appContext
        // Building a controller for PlaybackService's session token binds to that service.
        val token = SessionToken(ctx, ComponentName(ctx, PlaybackService::class.java))
        controller = MediaController.Builder(ctx, token).buildAsync()
    }

    // MARK: - Periodic work

    private fun tick() {
        // While loading, Exo may still hold the previous lesson, whose position would overwrite
        // the new lesson's time.
        if (current == null || loading) return

        exo.currentMediaItem?.let {
            // Exo reports milliseconds. A duration of 0 or less (unknown) keeps the lesson's own
            // duration. An ended item keeps the 0 that didFinish set.
            if (exo.playbackState != Player.STATE_ENDED) time = exo.currentPosition / 1000.0
            val dur = exo.duration
            if (dur > 0) duration = dur / 1000.0
        }

        // 播放中每 5 秒落一次盘——暂停时 onIsPlayingChanged 又会补落,别太勤写文件
        if (isPlaying && abs(time - lastSaved) >= 5) {
            saveProgress()
        }

        sleepAt?.let { deadline ->
            if (System.currentTimeMillis() >= deadline) {
                cancelSleep()
                pause()
            }
        }
    }

    /**
     * Runs when Exo ends with nothing queued. It marks the lesson complete and then decides
     * whether and how to continue.
     */
    private fun didFinish() {
        val cur = current ?: return
        Progress.setFinished(cur)
        if (Downloads.deleteFinished && !playMode.loops) {
            Downloads.remove(cur)
        }
        // Zeroing time keeps tick and saveProgress from writing the end position afterwards.
        time = 0.0
        lastSaved = 0.0

        // 设了"本课播完后停" = 结束
        if (sleepAfterLesson) {
            cancelSleep()
            return
        }
        // 自动续播:单课循环就从头再播,否则加载下一课
        val next = nextAutoItem(cur) ?: return
        if (next.id == cur.id) {
            // Restarting in place replays the same media without loading it again.
            exo.seekTo(0)
            exo.play()
            return
        }
        // load fetches the next lesson online when it has no local file, which is why it could not
        // be queued.
        load(next)
    }
}
