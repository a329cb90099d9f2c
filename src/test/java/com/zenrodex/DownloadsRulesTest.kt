/*
 * Exercises the download queue and its records against the stubbed service. Each test starts from
 * a freshly loaded catalog, a network reported as metered, and no records. It then drives
 * Downloads directly and waits with idle until the queue drains before it checks records, files
 * and request counts. The metered default keeps automatic downloads out of every test but the
 * last, which makes the network unmetered itself. Request counts come from Service.requests, so a
 * second fetch of the same audio shows up as a count above one.
 */
package com.zenrodex

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zenrodex.stubs.Service
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DownloadsRulesTest {
    /**
     * The sutra's play items in catalog order, reloaded before each test; the tests index them
     * from 0 to 2.
     */
    private lateinit var jingang: List<PlayItem>

    @Before
    fun catalog() {
        // stubs() comes first so that Library.load() reads from the stubbed service; records are
        // cleared last so each test starts with none, whatever the load left behind.
        stubs()
        unmetered(false)
        onMain { Library.load() }
        jingang = Library.sutra("jingang")!!.playItems
        Downloads.records.clear()
    }

    /**
     * Gives the active network a fresh capability set that carries NOT_METERED only when on is
     * true, so passing false makes the connection read as metered.
     */
    private fun unmetered(on: Boolean) {
        val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }


    /**
     * Counts the stubbed service's GET requests for exactly this audio key, which shows whether
     * audio was fetched once or again.
     */
    private fun audioRequests(key: String) = Service.requests.count { it == "GET /audio/$key" }

    @Test
    fun theQueueTakesEachLessonOnceAndDropsCancelledOnes() {
        // The duplicate first item is queued once, and items keep the order in which they first
        // appeared.
        Downloads.download(listOf(jingang[0], jingang[0], jingang[1], jingang[2]))
        assertEquals(listOf(jingang[0], jingang[1], jingang[2]), Downloads.queue.toList())
        Downloads.cancel(jingang[2])
        assertEquals(listOf(jingang[0], jingang[1]), Downloads.queue.toList())
        // Asking again for an item that is already queued leaves the size at two.
        Downloads.download(listOf(jingang[1]))
        assertEquals(2, Downloads.queue.size)
        idle { Downloads.queue.isEmpty() }
        assertEquals(setOf(jingang[0].id, jingang[1].id), Downloads.records.keys)
        // Once the first item has finished, its temporary partial file must be gone.
        assertFalse(Store.file("jingang/2026-11-01.wav.part").exists())
    }

    @Test
    fun sharedAudioIsDeletedWithItsLastRecord() {
        // Two records name the same audio file, and removing one of them must keep the file while
        // the other record still uses it.
        Store.write(ByteArray(10), "shared.wav")
        Downloads.records[jingang[0].id] = DownloadRecord(jingang[0], "shared.wav", 10, 1)
        Downloads.records[jingang[1].id] = DownloadRecord(jingang[1], "shared.wav", 10, 2)
        Downloads.remove(jingang[0])
        assertTrue(Store.file("shared.wav").exists())
        Downloads.remove(jingang[1])
        assertFalse(Store.file("shared.wav").exists())
        assertTrue(Downloads.records.isEmpty())
    }

    @Test
    fun aFailedDownloadSaysWhichLessonAndWhy() {
        // The stored copy of the lesson data is removed first so the download cannot fall back to
        // it, and the 500 from the service surfaces as the error.
        val path = Library.dataPath("jingang", "2026-11-15")
        Store.remove(path)
        Service.fail(path, 500)
        Downloads.download(listOf(jingang[2]))
        idle { Downloads.queue.isEmpty() }
        // The message carries the lesson title, the server status and the failing path.
        assertEquals("「大乘正宗分」下载失败：服务器返回 500：$path", Downloads.error)
        assertFalse(Downloads.isDownloaded(jingang[2]))
    }

    @Test
    fun reconcileFollowsTheCatalog() {
        val xinjing = Library.sutra("xinjing")!!.playItems
        // Two items come from one sutra and one from another, and the middle item's audio is
        // fetched exactly once.
        Downloads.download(listOf(jingang[0], jingang[1], xinjing[1]))
        idle { Downloads.queue.isEmpty() }
        assertEquals(1, audioRequests("jingang/2026-11-08.wav"))

        // The catalog is then changed on the service: one sutra is withdrawn, one lesson date is
        // redirected to another, and one lesson is updated in place. Reloading must reconcile the
        // records to match.
        Service.drop("xinjing")
        Service.redirect("jingang", "2026-11-01", "2026-11-02")
        Service.update("jingang", "2026-11-08")
        onMain { Library.load() }
        idle { Downloads.queue.isEmpty() }
        assertEquals(setOf("jingang/2026-11-02", "jingang/2026-11-08"), Downloads.records.keys)
        // The updated lesson's record gets a new updatedAt, but its audio is not fetched again
        // because the audio key is unchanged.
        assertNotEquals("2026-11-08T08:00:00Z", Downloads.records.getValue("jingang/2026-11-08").updatedAt)
        assertEquals(1, audioRequests("jingang/2026-11-08.wav"))

        // New audio is fetched again.
        Service.update("jingang", "2026-11-08", audioKey = "jingang/2026-11-08b.wav")
        onMain { Library.load() }
        idle { Downloads.queue.isEmpty() && Downloads.isDownloaded(jingang[1]) }
        assertEquals("jingang/2026-11-08b.wav", Downloads.records.getValue(jingang[1].id).audioKey)
        assertEquals(1, audioRequests("jingang/2026-11-08b.wav"))
    }

    @Test
    fun theNewestLessonOfOngoingSutrasDownloadsOnceOnUnmeteredNetworksOnly() {
        // With the network metered, loading queues nothing.
        onMain { Library.load() }
        assertTrue(Downloads.queue.isEmpty())

        unmetered(true)
        // On an unmetered network with auto download off, nothing is queued either.
        Downloads.changeAutoDownload(false)
        onMain { Library.load() }
        assertTrue(Downloads.queue.isEmpty())

        Downloads.changeAutoDownload(true)
        onMain { Library.load() }
        // With both conditions met, only the last item of the ongoing sutra is queued.
        assertEquals(listOf(jingang[2]), Downloads.queue.toList())
        idle { Downloads.queue.isEmpty() }
        // The removed lesson has no record left, yet a further load must not queue it again, so
        // the offer is remembered apart from the records.
        Downloads.remove(jingang[2])
        onMain { Library.load() }
        // Offered once only; the finished sutra never.
        assertTrue(Downloads.queue.isEmpty())
        assertFalse(Downloads.records.keys.any { it.startsWith("xinjing") })
    }
}
