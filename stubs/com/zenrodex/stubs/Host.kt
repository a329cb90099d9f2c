/*
 * The host's part that Robolectric does not do: Android starts a bound service on bind, so the
 * app's PlaybackService is built here and its binder registered, letting MediaController connect.
 */
package com.zenrodex.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.zenrodex.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private var running: ServiceController<PlaybackService>? = null

    /** The service the last binding built. */
    val service: PlaybackService? get() = running?.get()

    /** Builds the service (ending the one an earlier test built) and registers its binder. */
    fun bindPlaybackService(app: Application): PlaybackService {
        runCatching { running?.destroy() }
        running = Robolectric.buildService(PlaybackService::class.java).create()
        val service = running!!.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        return service
    }
}
