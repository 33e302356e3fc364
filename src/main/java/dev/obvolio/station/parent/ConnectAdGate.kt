package dev.obvolio.station.parent

/** Троттлинг рекламного интерстициала при подключении. */
object ConnectAdGate {

    /** Минимальный интервал между интерстициалами. */
    const val MIN_INTERVAL_MS = 60_000L

    /**
     * Можно ли показать интерстициал сейчас: либо никогда не показывали ([lastShownMs]
     * == null), либо прошло не меньше [MIN_INTERVAL_MS].
     */
    fun shouldShow(nowMs: Long, lastShownMs: Long?): Boolean =
        lastShownMs == null || nowMs - lastShownMs >= MIN_INTERVAL_MS
}
