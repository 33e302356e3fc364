package dev.obvolio.station.signaling

/** Принятые зрители станции: сессия → устройство (viewerId). */
class ViewerRegistry {
    private val sessions = LinkedHashMap<String, String?>()

    /**
     * Занимает место для [sessionId]. Возвращает прежнюю сессию того же [viewerId] (её надо
     * выгнать) или null; без свободного места бросает IllegalStateException.
     */
    @Synchronized
    fun acquire(sessionId: String, viewerId: String?): String? {
        val previous = viewerId?.let { id -> sessions.entries.firstOrNull { it.value == id }?.key }
        if (previous != null) sessions.remove(previous) else check(sessions.size < MAX_VIEWERS) { "станция занята" }
        sessions[sessionId] = viewerId
        return previous
    }

    @Synchronized
    fun remove(sessionId: String) {
        sessions.remove(sessionId)
    }

    @Synchronized
    fun count(): Int = sessions.size

    @Synchronized
    fun clearAll() = sessions.clear()

    companion object {
        const val MAX_VIEWERS = 2
    }
}
