/*
 * Checks OrientationTracker against a clock the test moves by hand, and how StreamRotation.final
 * folds the body quadrant into the camera angle.
 */
package dev.obvolio.station.webrtc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OrientationTest {
    @Test
    fun trackerTakesFirstReadingThenNeedsStability() {
        var now = 0L
        val tracker = OrientationTracker { now }
        assertFalse(tracker.update(-1))
        assertTrue(tracker.update(90))
        assertEquals(OrientationQuadrant.LEFT_90, tracker.state)
        assertFalse(tracker.update(140)) // between classes: held
        now = 100; assertFalse(tracker.update(180))
        now = 1500; assertFalse(tracker.update(185))
        // The 180 class was first read at 100: it was not kept 1400 later, and it is kept 1500
        // later.
        now = 1600; assertTrue(tracker.update(190))
        assertEquals(OrientationQuadrant.UPSIDE_DOWN_180, tracker.state)
        now = 2000; assertFalse(tracker.update(350))
        now = 2100; assertFalse(tracker.update(180)) // back in place: timer reset
        // The 180 at 2100 restarted the wait, so the 10 reading at 4000 starts a new wait instead
        // of switching.
        now = 4000; assertFalse(tracker.update(10))
        assertEquals(OrientationQuadrant.UPSIDE_DOWN_180, tracker.state)
    }

    @Test
    fun streamRotationAddsOrSubtractsTheBodyAngle() {
        // 270 plus 90 wraps to 0; with opposite, 270 minus 90 gives 180.
        assertEquals(0, StreamRotation.final(270, OrientationQuadrant.LEFT_90))
        assertEquals(180, StreamRotation.final(270, OrientationQuadrant.LEFT_90, opposite = true))
        assertEquals(270, StreamRotation.final(-90, OrientationQuadrant.UPRIGHT_0))
    }
}
