/*
 * Checks History's pure rules and its persistence. It covers day grouping and time labels against
 * a fixed now, how listening and reading progress join into one label, the entry limit across a
 * reload, and redirects. As the assertions show, entry ids are the sutra id and the date joined by
 * a slash.
 */
package com.zenrodex

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    /**
     * An item in sutra s; duration defaults to 100 seconds, so a time of 65 reads as 01:05 of
     * 01:40.
     */
    private fun item(date: String, duration: Int = 100) = PlayItem("s", "S", date, "T$date", 1, duration)

    /**
     * Local calendar time with seconds zeroed, while milliseconds keep whatever the current
     * instant has.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int = 12, minute: Int = 0) =
        Calendar.getInstance().apply { set(year, month - 1, day, hour, minute, 0) }.timeInMillis

    @Test
    fun rowsAreGroupedAndTimedByCalendarDay() {
        // Groups follow calendar days, not 24-hour spans. A minute after midnight today counts as
        // today, a minute before midnight counts as yesterday, and the seven-day group starts at
        // midnight six days back.
        val now = at(2026, 12, 16, 9)
        assertEquals("今天", History.group(at(2026, 12, 16, 0, 1).toDouble(), now))
        assertEquals("昨天", History.group(at(2026, 12, 15, 23, 59).toDouble(), now))
        assertEquals("近 7 天", History.group(at(2026, 12, 10, 0, 1).toDouble(), now))
        assertEquals("更早", History.group(at(2026, 12, 9, 23, 59).toDouble(), now))
        // Yesterday's entries show a clock time, older ones from this year show month and day, and
        // earlier years add the year.
        assertEquals("23:59", History.time(at(2026, 12, 15, 23, 59).toDouble(), now))
        assertEquals("12月9日", History.time(at(2026, 12, 9).toDouble(), now))
        assertEquals("2025年3月2日", History.time(at(2025, 3, 2).toDouble(), now))
    }

    @Test
    fun progressJoinsListeningAndReading() {
        assertNull(History.reading(null))
        // Reading below 5 percent shows nothing, and 0.98 already counts as read through.
        assertNull(History.reading(0.04))
        assertEquals("读到 5%", History.reading(0.05))
        assertEquals("已读完", History.reading(0.98))

        val a = item("a")
        Progress.setTime(a, 65.0)
        // The listening and reading parts join with a dot separator; once the lesson is finished,
        // the listening part reads as finished instead.
        assertEquals("听到 01:05 / 01:40 · 读到 50%", History.progress(HistoryEntry("s", "a", at = 0.0, scroll = 0.5), a))
        Progress.setFinished(a)
        assertEquals("已听完", History.progress(HistoryEntry("s", "a", at = 0.0), a))
        // With no saved time and no scroll, the label is empty.
        assertEquals("", History.progress(HistoryEntry("s", "b", at = 0.0), item("b", 0)))
    }

    @Test
    fun recordKeepsTheNewest200AndSurvivesARestart() {
        (1..201).forEach { History.record(item("d$it")) }
        History.record(item("d5"))
        assertEquals(History.LIMIT, History.getEntries().size)
        assertEquals("s/d5", History.getEntries().first().id)
        // A scroll above 1 is stored as 1, and a scroll for an unknown id adds nothing. init then
        // reloads from storage, so both results must survive a restart.
        History.setScroll("s/d5", 1.5)
        History.setScroll("s/none", 0.5)
        History.init(appContext)
        assertEquals(1.0, History.getEntries().first().scroll!!, 0.0)
        assertEquals(History.LIMIT, History.getEntries().size)
    }

    @Test
    fun redirectsMoveDatesAndKeepTheNewestEntry() {
        // Cleared so that only the two entries recorded below exist.
        History.clear()
        History.record(item("new"))
        History.record(item("old"))
        History.setScroll("s/old", 0.3)
        val sutra = Sutra("s", "S", status = "ongoing", lessons = listOf(LessonRef("new", "N", 0)), redirects = mapOf("old" to "new"))
        // old was recorded after new, so the merged entry takes new's id but keeps old's scroll of
        // 0.3.
        History.applyRedirects(listOf(sutra))
        assertEquals(listOf("s/new"), History.getEntries().map { it.id })
        assertEquals(0.3, History.getEntries().first().scroll!!, 0.0)
    }
}
