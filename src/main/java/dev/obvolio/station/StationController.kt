/*
 * Wires the station together: a lazily loaded or generated PKCS12 keystore supplies the
 * certificate whose fingerprint names the station and goes into pairing info. startServer starts
 * the battery monitor, then the signaling server with a listener for hello, offer, ICE, close,
 * setting and stop messages, then the WebRTC server that serves as the signaling bridge. Compose
 * state holds quality, night vision, motion level and alert, viewer count and remote shutdown.
 * Each setter persists its value, notifies the bridge where needed and broadcasts one Setting
 * message to all sessions. stopServer tears everything down, and rotateToken drops every session.
 */
package dev.obvolio.station

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import dev.obvolio.protocol.PairingInfo
import dev.obvolio.protocol.PairingPayload
import dev.obvolio.protocol.SignalMessage
import dev.obvolio.station.cert.CertGenerator
import dev.obvolio.station.debug.DebugLog
import dev.obvolio.station.server.StationServer
import dev.obvolio.station.signaling.ViewerRegistry
import dev.obvolio.station.webrtc.Motion
import dev.obvolio.station.webrtc.NightVision
import dev.obvolio.station.webrtc.VideoQuality
import dev.obvolio.station.webrtc.WebRtcServer
import java.io.File
import java.security.KeyStore
import java.util.Locale

/**
 * Собирает сервер, вебку, монитор батареи и состояние (качество, ночное
 * зрение, уведомления о движении).
 */
@Suppress("TooManyFunctions")
class StationController(private val context: Context) {

    /**
     * Default values only; init replaces them with the persisted ones.
     */
    val videoQuality = mutableStateOf(VideoQuality.MEDIUM)
    val nightVision = mutableStateOf(false)
    val motionLevel = mutableStateOf(Motion.DEFAULT_LEVEL)
    /**
     * Derived flag kept in step by setMotionLevel: true whenever motionLevel is anything but OFF.
     */
    val motionAlert = mutableStateOf(false)

    /**
     * Both stay null while stopped; a non-null server is what makes a repeated startServer call
     * return early.
     */
    private var server: StationServer? = null
    private var webrtc: WebRtcServer? = null

    /** Мост сигналинга с вебкой; выставляется в startServer. */
    @Volatile
    var webrtcBridge: WebrtcBridge? = null

    private val prefs = context.getSharedPreferences("station", Context.MODE_PRIVATE)
    private val certFile = File(context.filesDir, "station.p12")
    /**
     * Same password is used to load and store the keystore file and is handed to StationServer.
     */
    private val ksPassword = "obvolio-local".toCharArray()

    /** Лениво: чтение/создание keystore тяжёлое. */
    val keyStore: KeyStore by lazy { loadOrGenerateKeystore() }
    /**
     * Reading this forces the keystore to load or be generated, then fingerprints the certificate
     * under alias "obvolio".
     */
    val certSha256: String by lazy { CertGenerator.fingerprint(keyStore.getCertificate("obvolio")) }

    /** Имя станции для зрителей и NSD. */
    val stationName: String get() = "Obvolio-" + certSha256.takeLast(4).uppercase(Locale.ROOT)

    /**
     * 8443 is the requested port; startServer replaces it with whatever srv.start() returns, and
     * stopServer restores 8443.
     */
    @Volatile
    var serverPort: Int = 8443
        private set

    /**
     * The first read with nothing stored generates a token and persists it, so later reads return
     * the same value until rotateToken.
     */
    val token: String
        get() = prefs.getString("token", null) ?: PairingPayload.newToken().also { setToken(it) }
    private fun setToken(value: String) = prefs.edit().putString("token", value).apply()

    /**
     * acquire throws IllegalStateException when no slot is free (answered with BUSY); a non-null
     * result is an earlier session to kick.
     */
    private val registry = ViewerRegistry()
    /** Принятые зрители по сессиям, для рассылки [SignalMessage.Viewers]. */
    private val viewers = java.util.concurrent.ConcurrentHashMap<String, SignalMessage.Viewer>()
    /**
     * Battery changes go to every session; while the server is null the callback does nothing.
     */
    private val batteryMonitor = BatteryMonitor(context) { percent, charging ->
        server?.broadcast(SignalMessage.Battery(percent, charging))
    }

    val viewerCount = mutableStateOf(0)

    /** Родитель прислал stop — станция выключается по его запросу. */
    val remoteShutdown = mutableStateOf(false)

    /**
     * Restores persisted settings; motionAlert is recomputed from the level rather than stored
     * separately.
     */
    init {
        videoQuality.value = VideoQuality.current()
        nightVision.value = NightVision.enabled(context)
        motionLevel.value = Motion.level(context)
        motionAlert.value = motionLevel.value != Motion.Level.OFF
    }

    /**
     * Returns null without a LAN address; before startServer the port reported is the default
     * 8443.
     */
    fun pairingInfo(): PairingInfo? {
        val host = LanAddress.find() ?: return null
        return PairingInfo(host = host, port = serverPort, token = token, certSha256 = certSha256)
    }

    @Throws(InterruptedException::class)
    fun startServer() {
        if (server != null) return
        // Quality is re-read after startSession, since the session start may change the current
        // value.
        VideoQuality.startSession()
        videoQuality.value = VideoQuality.current()
        DebugLog.i("controller", "старт сервера (сертификат fp=${certSha256.take(12)}…)")
        batteryMonitor.start()
        val listener = object : StationServer.Listener {
            override fun onHello(session: StationServer.Session, hello: SignalMessage.Hello): StationServer.HelloResult {
                // Hello handling: claim a slot, kick any replaced session, then push battery,
                // settings and the viewer list to the newcomer.
                val acquired = try {
                    registry.acquire(session.id, hello.viewerId)
                } catch (_: IllegalStateException) {
                    return StationServer.HelloResult.BUSY
                }
                // Переподключение того же родителя — вытесняем его
                // прежнюю сессию.
                acquired?.let { server?.kick(it); viewers.remove(it) }
                viewerCount.value = registry.count()
                // A negative percent is not sent.
                if (batteryMonitor.percent >= 0) {
                    session.send(SignalMessage.Battery(batteryMonitor.percent, batteryMonitor.charging))
                }
                session.send(
                    SignalMessage.Setting(
                        videoQuality.value.name,
                        nightVision.value,
                        motionAlert.value,
                        motionLevel.value.name,
                    ),
                )
                // Viewers that send no viewerId are listed under their session id.
                viewers[session.id] = SignalMessage.Viewer(hello.viewerId ?: session.id, hello.name)
                // The updated list is broadcast and also sent directly to the new session.
                val list = SignalMessage.Viewers(viewers.values.toList())
                server?.broadcast(list)
                session.send(list)
                return StationServer.HelloResult.OK
            }

            // With no bridge yet (before the WebRTC server is created, or after stop) the offer is
            // refused with "busy" and the session closed.
            override fun onOffer(session: StationServer.Session, sdp: String) {
                webrtcBridge?.onOffer(session.id, sdp) { session.send(it) }
                    ?: run {
                        DebugLog.w("controller", "offer от ${session.id}, но WebRTC не готов — busy")
                        session.send(SignalMessage.HelloErr("busy"))
                        session.close()
                    }
            }

            override fun onIce(session: StationServer.Session, candidate: SignalMessage.Ice) {
                webrtcBridge?.onIce(session.id, candidate)
            }

            // The viewer list is rebroadcast only if this session had completed hello and was in
            // the map.
            override fun onClosed(session: StationServer.Session) {
                registry.remove(session.id)
                viewerCount.value = registry.count()
                if (viewers.remove(session.id) != null) server?.broadcast(SignalMessage.Viewers(viewers.values.toList()))
                webrtcBridge?.onClosed(session.id)
            }

            override fun onSetting(session: StationServer.Session, setting: SignalMessage.Setting) {
                applyViewerSetting(setting)
            }

            // Viewers get a "stopping" notice before the flag is set and the service is told to
            // stop.
            override fun onStopRequested() {
                DebugLog.i("controller", "родитель запросил выключение станции")
                server?.broadcast(SignalMessage.Notice("stopping"))
                remoteShutdown.value = true
                StationService.stop(context)
            }
        }
        val videoEnabled = { true }

        // Lambdas rather than values, so the server sees the token current at each check,
        // including after rotateToken.
        val currentToken = { token }
        val lang = { Locales.current(context) }

        // 8443 is the requested port; the bound port comes back from start().
        val srv = StationServer(
            keyStore,
            ksPassword,
            8443,
            stationName,
            videoEnabled,
            currentToken,
            lang,
            listener,
        )
        serverPort = srv.start()
        // Вебка живёт ровно столько, сколько сервер.
        val rtc = WebRtcServer(context)
        webrtcBridge = rtc
        rtc.noticeSink = { code ->
            server?.broadcast(SignalMessage.Notice(code))
        }
        rtc.motionSink = { detected ->
            DebugLog.i("motion", if (detected) "заметили движение в кадре" else "движение стихло")
            server?.broadcast(
                SignalMessage.Alert(if (detected) "motion_on" else "motion_off", System.currentTimeMillis()),
            )
        }
        webrtc = rtc
        server = srv
        DebugLog.i("controller", "сервер запущен, порт=$serverPort")
    }

    /**
     * Battery, WebRTC, then the signaling server; the bridge is cleared so later offers are
     * refused and later ICE is dropped.
     */
    fun stopServer() {
        DebugLog.i("controller", "остановка сервера и WebRTC")
        batteryMonitor.stop()
        webrtc?.dispose()
        webrtc = null
        webrtcBridge = null
        server?.stop()
        server = null
        serverPort = 8443
        viewerCount.value = 0
    }

    /**
     * The new token is stored before kicking, so kicked viewers cannot reconnect with the old one;
     * registry, viewer list and count are cleared together.
     */
    fun rotateToken() {
        setToken(PairingPayload.newToken())
        server?.kickAll()
        registry.clearAll()
        viewers.clear()
        viewerCount.value = 0
        DebugLog.i("controller", "токен ротирован («новый код»), все сессии отключены")
    }

    /**
     * Each setter returns early on an unchanged value, so a viewer echoing the current setting
     * causes no rebroadcast.
     */
    fun setVideoQuality(q: VideoQuality) {
        if (q == videoQuality.value) return
        VideoQuality.set(q)
        videoQuality.value = q
        webrtcBridge?.onVideoQualityChanged()
        broadcastSettings()
        DebugLog.i("controller", "качество изменено на ${q.name} (источник: станция или родитель)")
    }

    fun setNightVision(enabled: Boolean) {
        if (enabled == nightVision.value) return
        NightVision.set(context, enabled)
        nightVision.value = enabled
        broadcastSettings()
        DebugLog.i("controller", "ночное зрение: ${if (enabled) "вкл" else "выкл"} (источник: станция или родитель)")
    }

    /**
     * Mapping: false gives OFF; true with level OFF gives NORMAL; true with any other level keeps
     * that level.
     */
    fun setMotionAlert(enabled: Boolean) {
        setMotionLevel(
            when {
                !enabled -> Motion.Level.OFF
                // Переключатель-мастер не сбрасывает уровень, который
                // родитель успел поставить раньше.
                motionLevel.value == Motion.Level.OFF -> Motion.Level.NORMAL
                else -> motionLevel.value
            },
        )
    }

    fun setMotionLevel(level: Motion.Level) {
        if (level == motionLevel.value) return
        Motion.setLevel(context, level)
        // The bridge is told before the state changes.
        webrtcBridge?.onMotionLevelChanged(level)
        motionLevel.value = level
        motionAlert.value = level != Motion.Level.OFF
        broadcastSettings()
        DebugLog.i("controller", "оповещения о движении: уровень ${level.name} (источник: станция или родитель)")
    }

    /**
     * Unknown quality or level names are ignored. The level is applied before the alert flag, so a
     * message with motionLevel NORMAL and motionAlert false ends at OFF.
     */
    private fun applyViewerSetting(setting: SignalMessage.Setting) {
        setting.quality?.let { q -> VideoQuality.entries.find { it.name == q }?.let(::setVideoQuality) }
        setting.nightVision?.let { setNightVision(it) }
        setting.motionLevel?.let { name ->
            Motion.Level.entries.find { it.name == name }?.let(::setMotionLevel)
        }
        setting.motionAlert?.let { setMotionAlert(it) }
        // Родитель подтвердил тревогу — сбрасываем детектор.
        if (setting.ackMotion == true) {
            webrtcBridge?.onMotionAcknowledged()
            DebugLog.i("controller", "родитель подтвердил тревогу — детектор сброшен")
        }
    }

    /**
     * Same four fields, in the same order, as the Setting sent to a new session in onHello.
     */
    private fun broadcastSettings() {
        server?.broadcast(
            SignalMessage.Setting(
                videoQuality.value.name,
                nightVision.value,
                motionAlert.value,
                motionLevel.value.name,
            ),
        )
    }

    /**
     * A missing file, or one that fails to load for any reason, leads to a fresh certificate,
     * which is written to certFile before it is returned.
     */
    private fun loadOrGenerateKeystore(): KeyStore {
        if (certFile.exists()) {
            try {
                val store = KeyStore.getInstance("PKCS12")
                certFile.inputStream().use { store.load(it, ksPassword) }
                DebugLog.i("controller", "сертификат загружен из ${certFile.name}")
                return store
            } catch (e: Exception) {
                // Битый keystore пересоздаём ниже; отпечаток сертификата
                // при этом изменится.
                DebugLog.w("controller", "битый кейстор, пересоздаём", e)
                certFile.delete()
            }
        }
        val pair = CertGenerator.generate()
        val store = CertGenerator.toKeyStore(pair, ksPassword)
        certFile.outputStream().use { store.store(it, ksPassword) }
        DebugLog.i("controller", "сгенерирован новый самоподписанный сертификат")
        return store
    }
}
