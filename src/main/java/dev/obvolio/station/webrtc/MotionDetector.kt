package dev.obvolio.station.webrtc

import kotlin.math.abs

/**
 * Детектор движения по сетке яркости. На вход [consume] подаются момент времени (в мс)
 * и сетка яркости [GRID]×[GRID]. На выход — колбэк [onMotionChange]: `true`, когда кадр
 * устойчиво «живой», и `false`, когда в кадре снова тихо.
 *
 * Не потокобезопасен: колбэк вызывается в потоке [consume].
 */
class MotionDetector(thresholds: Thresholds = Thresholds()) {

    /** Пороги детектора; значения по умолчанию — константы компаньона. */
    data class Thresholds(
        val cellDelta: Int = CELL_DELTA,
        val motionShare: Double = MOTION_SHARE,
        val onLiveSamples: Int = ON_LIVE,
        val onCalmSamples: Int = ON_CALM,
        val cooldownMs: Long = COOLDOWN_MS,
        val illumShare: Double = ILLUM_SHARE,
        val illumSameDir: Double = ILLUM_SAME_DIR,
    )

    /** обработчик включения/выключения тревоги (вызывается в потоке [consume]) */
    var onMotionChange: ((Boolean) -> Unit)? = null

    private val cellDelta = thresholds.cellDelta
    private val motionShare = thresholds.motionShare
    private val onLiveSamples = thresholds.onLiveSamples
    private val onCalmSamples = thresholds.onCalmSamples
    private val cooldownMs = thresholds.cooldownMs
    private val illumShare = thresholds.illumShare
    private val illumSameDir = thresholds.illumSameDir

    private var prev: IntArray? = null
    private var liveStreak = 0
    private var calmStreak = 0
    private var illumRun = 0
    private var active = false
    private var lastMotionOnAt = Long.MIN_VALUE

    /**
     * Строка разбора последнего семпла: сколько ячеек изменилось и что из этого решили.
     */
    @Volatile
    var lastSampleInfo: String = "семплов ещё не было"

    /**
     * Принимает сетку яркости [luma] из [GRID_CELLS] значений. Первый кадр только
     * запоминает базу. Момент времени [nowMs] нужен только для cooldown'а.
     */
    fun consume(nowMs: Long, luma: IntArray) {
        // A wrong grid size throws IllegalArgumentException before any state changes.
        require(luma.size == GRID_CELLS) { "сетка яркостей ${luma.size} != $GRID_CELLS" }
        val reference = prev
        // A copy is kept so later writes to the caller's array cannot change the baseline; each
        // frame is compared with the previous one, not a fixed background.
        prev = luma.copyOf() // первый семпл только настраивает базу
        if (reference == null) return

        // считаем ячейки, изменившиеся больше чем на cellDelta, и в какую сторону
        var differing = 0
        var brighter = 0
        var darker = 0
        for (index in 0 until GRID_CELLS) {
            val delta = luma[index] - reference[index]
            // Strictly greater: with cellDelta 15, a change of exactly 15 is not counted.
            if (abs(delta) > cellDelta) {
                differing++
                if (delta > 0) brighter++ else darker++
            }
        }
        val changedShare = differing.toDouble() / GRID_CELLS
        // Zero changed cells give 0.0 instead of dividing by zero.
        val sameDirShare = if (differing > 0) maxOf(brighter, darker).toDouble() / differing else 0.0
        // Example with defaults: 600 of 1024 cells changed (58.6%), 540 brighter; 540/600 = 0.9 ≥
        // 0.85, so the frame is lighting, not motion.
        val verdict = when {
            // кадр «освещённый»: почти весь поменялся одновременно и в одну сторону —
            // так работают смена яркости, автоэкспозиция и вспышка, а не предмет в кадре
            changedShare >= illumShare && sameDirShare >= illumSameDir -> {
                // The first three lighting frames leave both streaks untouched; from the fourth on
                // they count as calm.
                if (++illumRun > ILLUM_RUN_MAX) { // затянулось — считаем кадр тихим
                    calmStreak++
                    liveStreak = 0
                }
                "свет"
            }
            changedShare >= motionShare -> { // кадр живой — серия копится
                illumRun = 0
                liveStreak++
                calmStreak = 0
                "живой"
            }
            else -> { // кадр тихий — серия тишины копится
                illumRun = 0
                calmStreak++
                liveStreak = 0
                "тихо"
            }
        }

        if (!active && liveStreak >= onLiveSamples) {
            // Long.MIN_VALUE means the alarm never fired; checking it first avoids overflow in
            // nowMs minus MIN_VALUE. The cooldown runs from the last switch-on.
            val cooledDown = lastMotionOnAt == Long.MIN_VALUE || nowMs - lastMotionOnAt >= cooldownMs
            // While cooling down the live streak keeps growing, so the alarm fires on the first
            // qualifying frame after the cooldown ends.
            if (cooledDown) {
                active = true
                lastMotionOnAt = nowMs
                onMotionChange?.invoke(true)
            }
        } else if (active && calmStreak >= onCalmSamples) {
            active = false
            onMotionChange?.invoke(false)
        }
        // Built from this sample's final state; only this string is volatile, the counters are
        // not.
        lastSampleInfo = "изменилось $differing из $GRID_CELLS ячеек (${(changedShare * 100).toInt()}%), " +
            "вверх=$brighter, вниз=$darker, $verdict, живых=$liveStreak, тихих=$calmStreak, " +
            "свет=$illumRun, тревога=$active"
    }

    /** Сброс состояния, базы и метки времени. */
    fun reset() {
        // The next consume only sets a new baseline, and the cooldown is cleared; no false
        // callback is sent even if the alarm was on.
        prev = null
        liveStreak = 0
        calmStreak = 0
        illumRun = 0
        active = false
        lastMotionOnAt = Long.MIN_VALUE
    }

    /**
     * At one sample per SAMPLE_INTERVAL_MS, defaults mean two live seconds to switch on and five
     * calm seconds to switch off.
     */
    companion object {
        /** сторона сетки яркости */
        const val GRID = 32
        /** число ячеек в сетке */
        const val GRID_CELLS = 1024
        /** учитываем только ячейки, яркость которых изменилась больше чем на этот шаг */
        const val CELL_DELTA = 15
        /** доля изменившихся ячеек, чтобы кадр считался «живым» */
        const val MOTION_SHARE = 0.03
        /** живых кадров подряд, чтобы включить тревогу */
        const val ON_LIVE = 2
        /** тихих кадров подряд, чтобы сбросить тревогу */
        const val ON_CALM = 5
        /** минимум времени между двумя включениями тревоги */
        const val COOLDOWN_MS = 10_000L
        /** общее изменение ≥ этой доли = кадр изменился почти целиком (смена освещения) */
        const val ILLUM_SHARE = 0.5
        /** и ≥ этой доли изменившихся ячеек — в одну сторону */
        const val ILLUM_SAME_DIR = 0.85
        /** после стольких «освещённых» кадров подряд следующие считаются тихими */
        const val ILLUM_RUN_MAX = 3
        /** интервал между семплами, мс */
        const val SAMPLE_INTERVAL_MS = 1_000L
    }
}
