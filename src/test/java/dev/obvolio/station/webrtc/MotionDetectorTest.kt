/*
 * Feeds MotionDetector hand-made grids at timestamps 1000 apart and collects every onMotionChange
 * value in one list, so each test checks the alarm history as a sequence: when an alarm starts,
 * when it ends, when one is held back, and what must not count.
 */
package dev.obvolio.station.webrtc

import org.junit.Assert.assertEquals
import org.junit.Test

class MotionDetectorTest {
    private val calm = IntArray(MotionDetector.GRID_CELLS) { 100 }
    /**
     * Copies calm and sets 100 cells to 200 at steps of 7 from seed, so moved frames with
     * different seeds also differ from each other.
     */
    private fun moved(seed: Int) = calm.copyOf().also { for (i in 0 until 100) it[(i * 7 + seed) % it.size] = 200 }
    private val events = mutableListOf<Boolean>()
    private val detector = MotionDetector().apply { onMotionChange = { events += it } }

    @Test
    fun motionNeedsTwoLiveSamplesAndCalmsAfterFive() {
        detector.consume(0, calm)
        detector.consume(1000, moved(0))
        assertEquals(emptyList<Boolean>(), events)
        detector.consume(2000, moved(1))
        assertEquals(listOf(true), events)
        // The first calm frame still differs from the moving one; five calm ones follow.
        repeat(5) { detector.consume(3000L + it * 1000, calm) }
        assertEquals(listOf(true), events)
        detector.consume(8000, calm)
        assertEquals(listOf(true, false), events)
    }

    @Test
    fun cooldownHoldsTheNextAlarm() {
        detector.consume(0, calm)
        detector.consume(1000, moved(0)); detector.consume(2000, moved(1))
        repeat(6) { detector.consume(3000L + it * 1000, calm) }
        detector.consume(9000, moved(2)); detector.consume(10_000, moved(3))
        assertEquals(listOf(true, false), events)
        // moved(3) at 10_000 raised nothing, but moved(4) at 12_000 differs from it and does, so
        // the cooldown ends somewhere in between.
        detector.consume(12_000, moved(4))
        assertEquals(listOf(true, false, true), events)
    }

    @Test
    fun lightingChangeIsNotMotion() {
        detector.consume(0, calm)
        repeat(3) { n -> detector.consume(1000L * (n + 1), IntArray(calm.size) { 150 + 40 * n }) }
        assertEquals(emptyList<Boolean>(), events)
    }

    @Test
    fun sensitiveLevelCatchesSmallerChanges() {
        val small = calm.copyOf().also { for (i in 0 until 20) it[i * 13] = 110 }
        val sensitive = MotionDetector(Motion.thresholds(Motion.Level.SENSITIVE)).apply { onMotionChange = { events += it } }
        // Both detectors share events, so the single true means only one fired. It fired on the
        // calm frame at 2000, its second changed sample.
        listOf(detector, sensitive).forEach { d -> d.consume(0, calm); d.consume(1000, small); d.consume(2000, calm) }
        assertEquals(listOf(true), events)
    }
}
