/*
 * Checks pure formatting rules and the snapping of the stored font scale to a fixed set of levels.
 * Scales snap to the nearest level, the smaller one wins a tie, and a value far above the top
 * level snaps to the top.
 */
package com.zenrodex

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormatRulesTest {
    @Test
    fun fontLevelsSnapToTheNearestAndSmallerOnTies() {
        assertEquals(100, FontLevel.snap(0))
        assertEquals(90, FontLevel.snap(10))
        // 140 lies 10 from both 130 and 150, so the tie goes to the smaller level.
        assertEquals(130, FontLevel.snap(140))
        assertEquals(150, FontLevel.snap(400))
        // 139 is 9 from 130 and 11 from 150, so it snaps to 130 and gets that level's label.
        assertEquals("超大", FontLevel.name(139))
    }

    @Test
    fun anOffLevelStoredScaleIsSnappedAtStart() {
        val prefs = appContext.getSharedPreferences("settings", 0)
        // 122 is 7 above 115 and 8 below 130, so init snaps it to 115 and also writes the snapped
        // value back to the preferences.
        prefs.edit().putInt("fontScale", 122).commit()
        Settings.init(appContext)
        assertEquals(115, Settings.fontScale)
        assertEquals(115, prefs.getInt("fontScale", 0))
    }

    @Test
    fun formatsClocksDatesNumbersAndSizes() {
        // NaN and negative seconds both show as zero. Fractions are truncated, so 65.9 reads as
        // one minute five, and an hour or more adds an unpadded hour field.
        assertEquals("00:00", Format.clock(Double.NaN))
        assertEquals("00:00", Format.clock(-3.0))
        assertEquals("01:05", Format.clock(65.9))
        assertEquals("1:02:05", Format.clock(3725.9))
        assertEquals("2026年3月7日", Format.dateZh("2026-03-07"))
        assertEquals("3月7日", Format.shortDate("2026-03-07"))
        // A date without a day is returned unchanged.
        assertEquals("2026-03", Format.dateZh("2026-03"))
        assertEquals("十五", Format.chineseNumber(15))
        assertEquals("二十", Format.chineseNumber(20))
        assertEquals("九十九", Format.chineseNumber(99))
        // Chinese numerals are produced only below 100, and 100 stays in digits.
        assertEquals("100", Format.chineseNumber(100))
        assertEquals("999 B", Format.size(999))
        // 1999 bytes shows as 1 KB, so KB values are not rounded up, while MB keeps one decimal.
        assertEquals("1 KB", Format.size(1999))
        assertEquals("1.5 MB", Format.size(1_500_000))
    }
}
