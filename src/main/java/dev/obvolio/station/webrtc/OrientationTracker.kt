package dev.obvolio.station.webrtc

/**
 * Чистая логика гистерезиса автоповорота — без Android API, тестируема на JVM: вход —
 * сырой угол 0..359 (или null) + текущее время, выход — стабильный квадрант. Углы между классами
 * дают удержание (состояние не меняется); новый класс фиксируется лишь когда значение
 * стабильно ВНУТРИ него ≥ [STABILITY_MS]. Так градус-другой колебания в границе не дёргают поток.
 */
class OrientationTracker(private val now: () -> Long) {

    /** Текущий стабильный квадрант. Стартовый/fallback — UPRIGHT_0. */
    var state: OrientationQuadrant = OrientationQuadrant.UPRIGHT_0
        private set

    private var pending: OrientationQuadrant? = null
    private var pendingSince = 0L
    private var fixed = false

    /**
     * Подать сырое значение (0..359; null и отрицательные, например ORIENTATION_UNKNOWN=-1, игнорируются).
     * Возвращает true, если произошла СМЕНА стабильного квадранта (вызывателю тогда обновить видео-source).
     */
    fun update(deg: Int?): Boolean {
        if (deg == null || deg < 0) return false
        // deg is already non-negative here, so this only wraps values of 360 and above, e.g. 370
        // becomes 10.
        val d = ((deg % 360) + 360) % 360
        val classed = quadrantOf(d) ?: return false // на границе классов — удержание
        val t = now()

        // The first classified reading is adopted at once, with no stability wait, and reports a
        // change even when it is UPRIGHT_0.
        if (!fixed) { fixed = true; state = classed; return true }
        if (classed == state) { pending = null; return false } // вернулись/стабильны в текущем — сброс таймера

        // A different candidate restarts the timer. Example: pending set at t=1000, so a reading
        // in the same class at t≥2500 commits it.
        if (classed != pending) { pending = classed; pendingSince = t; return false }
        // The commit happens only on a reading, so if the sensor goes quiet the candidate never
        // commits.
        if (t - pendingSince >= STABILITY_MS) { state = classed; pending = null; return true }
        return false
    }

    private fun quadrantOf(d: Int): OrientationQuadrant? = when {
        d in 60..120 -> OrientationQuadrant.LEFT_90
        d in 150..210 -> OrientationQuadrant.UPSIDE_DOWN_180
        d in 240..300 -> OrientationQuadrant.RIGHT_270
        // These gaps hold the current state: 31..59, 121..149, 211..239 and 301..314.
        d > 30 && d < 315 -> null
        else -> OrientationQuadrant.UPRIGHT_0 // d>=315 || d<=30
    }

    companion object {
        /** Сколько новый класс должен продержаться, чтобы зафиксироваться (защита от шума на границе). */
        const val STABILITY_MS = 1500L
    }
}
