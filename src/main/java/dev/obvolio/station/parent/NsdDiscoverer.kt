package dev.obvolio.station.parent

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import dev.obvolio.station.debug.DebugLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Обнаружение станций в локальной сети по DNS-SD-сервису `_obvolio._tcp`.
 * Возвращает список найденных станций как [StateFlow] — имя сервиса + адрес + порт.
 */
class NsdDiscoverer(private val context: Context) {

    private val _stations = MutableStateFlow<List<NsdStation>>(emptyList())
    val stations = _stations.asStateFlow()

    private var nsd: NsdManager? = null
    private var discovery: NsdManager.DiscoveryListener? = null

    // Вызовы resolveService сериализуются через очередь: одновременно резолвится только один сервис.
    private val queue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    /** Запустить поиск. Идемпотентно: повторный вызов при активном поиске — no-op. */
    fun start() {
        if (discovery != null) return
        runCatching {
            val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    // Clearing discovery lets a later start() try again.
                    discovery = null
                    DebugLog.w("nsd", "поиск не стартовал, код=$errorCode")
                }

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                    discovery = null
                    DebugLog.w("nsd", "остановка поиска не удалась, код=$errorCode")
                }

                override fun onDiscoveryStarted(serviceType: String) {
                    DebugLog.i("nsd", "поиск станций запущен")
                }

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    enqueue(serviceInfo)
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    _stations.value = _stations.value.filterNot { it.name == serviceInfo.serviceName }
                }

                override fun onDiscoveryStopped(serviceType: String) = Unit
            }
            manager.discoverServices("_obvolio._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
            // These are assigned only after discoverServices returns without throwing, so a failed
            // call leaves start() able to retry.
            nsd = manager
            discovery = listener
        }.onFailure { DebugLog.w("nsd", "NSD недоступен", it) }
    }

    /** Остановить поиск и очистить состояние. */
    @Synchronized
    fun stop() {
        val manager = nsd
        val listener = discovery
        if (listener != null) {
            runCatching { manager?.stopServiceDiscovery(listener) }
                .onFailure { DebugLog.w("nsd", "stopServiceDiscovery не удался", it) }
        }
        discovery = null
        queue.clear()
        resolving = false
        _stations.value = emptyList()
    }

    @Synchronized
    private fun enqueue(info: NsdServiceInfo) {
        val name = info.serviceName
        // Repeated onServiceFound calls for a name that is already listed or queued are ignored,
        // so each name is resolved at most once at a time.
        if (_stations.value.any { it.name == name }) return
        if (queue.any { it.serviceName == name }) return
        queue.addLast(info)
        resolveNext()
    }

    @Synchronized
    private fun resolveNext() {
        val manager = nsd ?: return
        // Only one resolve runs at a time. The next queued item is started from the listener
        // callbacks or the failure branch, never from here in parallel.
        if (resolving) return
        val info = queue.removeFirstOrNull() ?: return
        resolving = true
        runCatching {
            manager.resolveService(
                info,
                object : NsdManager.ResolveListener {
                    // Resolve callbacks come on the NSD thread: they take the same lock as stop().
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = synchronized(this@NsdDiscoverer) {
                        resolving = false
                        DebugLog.w("nsd", "resolve \"${serviceInfo.serviceName}\" не удалось, код=$errorCode")
                        resolveNext()
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) = synchronized(this@NsdDiscoverer) {
                        resolving = false
                        val host = resolveHost(serviceInfo)
                        // A result after stop(), or with a blank host or a non-positive port, is
                        // dropped, but resolveNext still runs so the queue keeps draining.
                        if (discovery != null && !host.isNullOrBlank() && serviceInfo.port > 0) {
                            val station = NsdStation(serviceInfo.serviceName, host, serviceInfo.port)
                            // The newest resolve goes first, and any older entry with the same
                            // name is replaced, so re-resolving a service updates its address
                            // instead of adding a duplicate.
                            _stations.value = listOf(station) + _stations.value.filterNot { it.name == station.name }
                        }
                        resolveNext()
                    }
                },
            )
        }.onFailure {
            // If resolveService throws instead of calling back, the flag is cleared here and the
            // queue moves on; otherwise every later service would wait forever.
            resolving = false
            DebugLog.w("nsd", "resolveService упал", it)
            resolveNext()
        }
    }

    /**
     * Адрес из resolve в числовом виде.
     *
     * API 34+ отдаёт `hostAddresses` — берём первый, иначе `host`. Ниже 34
     * `NsdServiceInfo.host` — один адрес.
     */
    @Suppress("DEPRECATION")
    private fun resolveHost(info: NsdServiceInfo): String? =
        if (Build.VERSION.SDK_INT >= 34) {
            // If hostAddresses is empty, this falls back to the single host.
            info.hostAddresses.firstOrNull()?.hostAddress ?: info.host.hostAddress
        } else {
            // NsdServiceInfo.host deprecated, но ниже API 34 это основной способ получить адрес резолва.
            info.host.hostAddress
        }
}
