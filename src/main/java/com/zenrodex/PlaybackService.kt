/*
 * Keeps playback running in the background. A single MediaSession wraps the shared AppPlayer.exo
 * player. It is built in onCreate, returned to every controller that connects, and released in
 * onDestroy.
 */
package com.zenrodex

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

// 后台播放：MediaSession 让通知 / 锁屏 / 耳机按键遥控同一个播放器。
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, AppPlayer.exo).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // 划掉最近任务时，只有停着才结束服务；播放中保持服务运行
    override fun onTaskRemoved(rootIntent: Intent?) {
        // When playWhenReady is false, playback is paused or ended, so the service can stop
        // without cutting anything off.
        if (!AppPlayer.exo.playWhenReady) stopSelf()
    }

    override fun onDestroy() {
        session?.release()
        // Clearing the field makes any later onGetSession call return null instead of a released
        // session.
        session = null
        super.onDestroy()
    }
}
