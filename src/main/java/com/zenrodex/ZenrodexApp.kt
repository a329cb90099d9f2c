/*
 * Sets up process-wide state at application start: an HTTP response cache, then each singleton
 * initialized in turn with the application context.
 */
package com.zenrodex

import android.app.Application
import android.content.Context
import android.net.http.HttpResponseCache
import java.io.File

class ZenrodexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 20 MiB HTTP response cache in the app's cache directory.
        HttpResponseCache.install(File(cacheDir, "http"), 20L * 1024 * 1024)
        // Reads en.json synchronously, so a missing or malformed asset throws here and aborts
        // startup.
        UiLanguage.init(this)
        BuildConfigInfo.init(this)
        Store.init(this)
        Progress.init(this)
        History.init(this)
        Settings.init(this)
        Member.init(this)
        MemberCache.init(this)
        Reader.init(this)
        Downloads.init(this)
        AppPlayer.init(this)
    }
}
