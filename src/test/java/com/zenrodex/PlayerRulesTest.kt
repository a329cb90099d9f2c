/*
 * Tests AppPlayer against a loaded stub catalog. It covers the choice of next and previous items,
 * resume and seek limits, the sleep timer and stop-after-lesson, and repeated taps while audio
 * loads. It also covers how rate and play mode persist, how downloaded next lessons are queued
 * into the ExoPlayer playlist, and how the playback service reacts when the task is removed. Waits
 * and timers run only when the main looper is idled. A play mode set by one step stays in force
 * for later calls in the same test.
 */
package com.zenrodex

import android.os.Looper
import androidx.media3.common.Player
import com.zenrodex.stubs.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * Reloaded before each test; the tests index items from 0 to 2.
     */
    private lateinit var jingang: List<PlayItem>

    @Before
    fun catalog() {
        stubs()
        onMain { Library.load() }
        jingang = Library.sutra("jingang")!!.playItems
    }


    @Test
    fun nextAndPreviousStayWithinTheSutrasAudioLessonsAndWrapOnlyInListLoop() {
        // Playing the last item in the starting mode offers no next item but still a previous one,
        // and list loop wraps next around to the first.
        AppPlayer.play(jingang[2], jingang)
        assertNull(AppPlayer.nextItem)
        assertEquals(jingang[1], AppPlayer.previousItem)
        AppPlayer.changePlayMode(PlayMode.LOOP_ALL)
        assertEquals(jingang[0], AppPlayer.nextItem)

        val xinjing = Library.sutra("xinjing")!!.playItems
        AppPlayer.play(xinjing[1], xinjing)
        // The first lesson has no audio, so there is nothing to wrap to.
        assertNull(AppPlayer.previousItem)
        assertNull(AppPlayer.nextItem)
    }

    @Test
    fun loadingResumesUnlessNearTheEndAndSeekStaysInTheLesson() {
        // A saved position of 3 seconds resumes there, while 10 seconds counts as near the end and
        // restarts at 0. Seeking clamps to 0 and to 20 seconds, the end of this lesson.
        Progress.setTime(jingang[0], 3.0)
        AppPlayer.play(jingang[0], jingang)
        assertEquals(3.0, AppPlayer.time, 0.0)
        AppPlayer.close()
        Progress.setTime(jingang[0], 10.0)
        AppPlayer.play(jingang[0], jingang)
        assertEquals(0.0, AppPlayer.time, 0.0)

        AppPlayer.seek(-5.0)
        assertEquals(0.0, AppPlayer.time, 0.0)
        AppPlayer.seek(99.0)
        assertEquals(20.0, AppPlayer.time, 0.0)
    }

    @Test
    fun theSleepTimerPausesAtItsDeadline() {
        // Loop-one keeps the lesson playing, so only the timer can stop it.
        AppPlayer.changePlayMode(PlayMode.LOOP_ONE)
        AppPlayer.play(jingang[0], jingang)
        idle { AppPlayer.isPlaying }
        // A timer of no minutes is due at once: the next tick pauses.
        AppPlayer.sleep(0)
        assertTrue(AppPlayer.isPlaying)
        // Waiting until sleepAt clears lets the player's tick run; the due deadline then pauses
        // playback and clears the timer.
        idle { AppPlayer.sleepAt == null }
        assertFalse(AppPlayer.exo.playWhenReady)
    }

    @Test
    fun stopAfterLessonEndsWithTheLesson() {
        // Set before play; when the lesson ends, playback stops, the flag resets and the ended
        // lesson stays current.
        AppPlayer.sleepAtEndOfLesson()
        AppPlayer.play(jingang[1], jingang)
        idle { Progress.finished(jingang[1]) && !AppPlayer.isPlaying }
        assertFalse(AppPlayer.sleepAfterLesson)
        assertEquals(jingang[1], AppPlayer.current)
        // Past a tick the ended lesson keeps time 0, saves no end position and reads as finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0.0, AppPlayer.time, 0.0)
        AppPlayer.saveProgress()
        assertEquals(0.0, Progress.time(jingang[1]), 0.0)
        val entry = HistoryEntry(jingang[1].sutra, jingang[1].date, at = 0.0)
        assertEquals("已听完", History.progress(entry, jingang[1]))
    }

    @Test
    fun tappingALessonAgainWhileItsAudioIsFetchedLeavesThePausedOneAlone() {
        // The first lesson is loaded and paused, then the next is requested twice before its audio
        // arrives; neither tap may set playWhenReady.
        AppPlayer.play(jingang[1], jingang)
        idle { AppPlayer.exo.currentMediaItem != null }
        AppPlayer.pause()
        AppPlayer.play(jingang[2], jingang)
        AppPlayer.play(jingang[2], jingang)
        assertFalse(AppPlayer.exo.playWhenReady)
        // Its short audio may end between two looks, so its start is seen in the history.
        idle { History.getEntries().any { it.id == jingang[2].id } }
        assertEquals(jingang[2].id, AppPlayer.exo.currentMediaItem?.mediaId)
    }

    @Test
    fun rateAndPlayModePersistWithTheLegacyFlag() {
        // Setting the mode writes the playMode name and sets the older autoNext flag to false for
        // loop-one, and init reads both back. With no name and the flag true, PlayMode.from gives
        // sequential; an unrecognized name with false gives stop.
        AppPlayer.changeRate(1.5f)
        AppPlayer.changePlayMode(PlayMode.LOOP_ONE)
        val prefs = appContext.getSharedPreferences("settings", 0)
        assertEquals("loopOne", prefs.getString("playMode", null))
        assertFalse(prefs.getBoolean("autoNext", true))
        AppPlayer.init(appContext)
        assertEquals(1.5f, AppPlayer.rate)
        assertEquals(PlayMode.LOOP_ONE, AppPlayer.playMode)

        assertEquals(PlayMode.SEQUENTIAL, PlayMode.from(null, true))
        assertEquals(PlayMode.STOP, PlayMode.from("unknown", false))
        assertEquals(PlayMode.LOOP_ALL, PlayMode.from("loopAll", false))
    }

    @Test
    fun aDownloadedNextLessonIsQueuedInTheExoPlayer() {
        // The next lesson is downloaded first, so playing the one before it adds it to the player
        // as a second media item.
        Downloads.download(listOf(jingang[2]))
        idle { Downloads.isDownloaded(jingang[2]) }
        AppPlayer.play(jingang[1], jingang)
        idle { AppPlayer.exo.currentMediaItem != null }
        assertEquals(2, AppPlayer.exo.mediaItemCount)
        assertEquals(jingang[2].id, AppPlayer.exo.getMediaItemAt(1).mediaId)

        // Loop-one trims the playlist to the current item and sets repeat-one, while stop sets
        // repeat off.
        AppPlayer.changePlayMode(PlayMode.LOOP_ONE)
        assertEquals(1, AppPlayer.exo.mediaItemCount)
        assertEquals(Player.REPEAT_MODE_ONE, AppPlayer.exo.repeatMode)
        AppPlayer.changePlayMode(PlayMode.STOP)
        assertEquals(Player.REPEAT_MODE_OFF, AppPlayer.exo.repeatMode)
    }

    @Test
    fun theServiceStopsWhenTheTaskGoesOnlyWhilePaused() {
        // The bound service receives onTaskRemoved directly and stops itself only once playback is
        // paused.
        val service = Host.bindPlaybackService(appContext)
        AppPlayer.play(jingang[0], jingang)
        idle { AppPlayer.isPlaying }
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        AppPlayer.pause()
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
