/*
 * Checks the pure quiet-hours and review-prompt rules in ParentSettings, with times given as
 * minutes since midnight.
 */
package dev.obvolio.station.parent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun quietHoursWrapMidnightAndEndExclusive() {
        // The window 22:00 to 07:00 wraps midnight: 23:00 and 06:59 are quiet, 07:00 is not
        // because the end is exclusive, and a window whose start equals its end is never quiet.
        assertTrue(ParentSettings.isQuietTime(22 * 60, 7 * 60, 23 * 60))
        assertTrue(ParentSettings.isQuietTime(22 * 60, 7 * 60, 6 * 60 + 59))
        assertFalse(ParentSettings.isQuietTime(22 * 60, 7 * 60, 7 * 60))
        assertFalse(ParentSettings.isQuietTime(9 * 60, 17 * 60, 17 * 60))
        assertFalse(ParentSettings.isQuietTime(600, 600, 600))
        // parseHhMm trims spaces and accepts single digits, so " 7:5 " gives 7*60+5 = 425; 24:00
        // is out of range and yields the fallback.
        assertEquals(425, ParentSettings.parseHhMm(" 7:5 ", 0))
        assertEquals(-1, ParentSettings.parseHhMm("24:00", -1))
        assertFalse(ParentSettings.isQuietNow(context))
    }

    @Test
    fun reviewIsAskedEveryTenthStopUntilGiven() {
        // Each call counts one stop; among twenty calls only the 10th and 20th return true.
        val asked = (1..20).filter { ParentSettings.shouldAskForReview(context) }
        assertEquals(listOf(10, 20), asked)
        ParentSettings.markReviewGiven(context)
        // Once a review is marked as given, no further stop asks again.
        assertFalse((1..10).any { ParentSettings.shouldAskForReview(context) })
    }

}
