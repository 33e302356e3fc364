/*
 * Advertises a service of type _obvolio._tcp on the local network through Android's NsdManager.
 * register first calls unregister, then registers the given name and port with a listener that
 * only logs outcomes, and stores the manager and listener. unregister uses that stored pair to
 * withdraw the registration and clears both, so the listener field marks an active registration.
 */
package dev.obvolio.station

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import dev.obvolio.station.debug.DebugLog

/**
 * Рекламирует Станцию в локальной сети через NSD/mDNS. Сервис: `_obvolio._tcp`.
 */
class NsdRegistrar(private val context: Context) {

    private var nsd: NsdManager? = null
    /**
     * Non-null only after registerService returned without throwing; unregister returns early
     * while it is null.
     */
    private var listener: NsdManager.RegistrationListener? = null

    /** Зарегистрировать по [name] на [port]. */
    fun register(name: String, port: Int) {
        // Drops any earlier registration first, so only the latest name and port stay advertised
        // and the previous listener is not lost.
        unregister() // На случай повторного вызова.
        runCatching {
            val info = NsdServiceInfo().apply {
                serviceName = name
                serviceType = "_obvolio._tcp"
                this.port = port
            }
            val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            val l = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                    DebugLog.i("nsd", "зарегистрированы: ${serviceInfo.serviceName}")
                }
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    DebugLog.w("nsd", "регистрация не удалась, код=$errorCode")
                }
                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                    DebugLog.i("nsd", "снята с регистрации")
                }
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    DebugLog.w("nsd", "снятие не удалось, код=$errorCode")
                }
            }
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
            // Stored only after registerService returns; if anything above throws, onFailure logs
            // it and both fields keep their earlier values.
            nsd = manager
            listener = l
            DebugLog.i("nsd", "рекламируем \"$name\" на порту $port")
        }.onFailure { DebugLog.w("nsd", "NSD недоступен", it) }
    }

    /** Снять рекламу. Безопасно к повторному вызову. */
    fun unregister() {
        val l = listener ?: return
        runCatching { nsd?.unregisterService(l) }
            .onFailure { DebugLog.w("nsd", "unregister не удался", it) }
        // Cleared even when unregisterService throws, so a later call returns early instead of
        // retrying.
        listener = null
        nsd = null
    }
}
