/*
 * Drives the viewing side of a station link. It opens a TLS WebSocket to a paired station, sends
 * Hello, and after HelloOk negotiates a receive-only WebRTC call. The call's tracks, battery,
 * alerts, settings, latency and stall state are published as flows for the UI. Control runs from
 * connect through openSocket, the socket listener and handleMessage. Callbacks that arrive on
 * OkHttp or WebRTC threads are mostly relaunched on the main-thread scope, so socket, peer and job
 * fields are changed there. The pendingIce queue is the one shared structure and is guarded by a
 * lock. Failures go through scheduleRetry with backoff unless hardStop or stopInternal has set
 * stopped; both also tear down the socket, the peer connection and the audio route. Saved stations
 * and alert history persist as JSON in private SharedPreferences.
 */
package dev.obvolio.station.parent

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import dev.obvolio.protocol.PairingInfo
import dev.obvolio.protocol.SignalCodec
import dev.obvolio.protocol.SignalMessage
import dev.obvolio.station.debug.DebugLog
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * The context is used for preferences, the audio service, starting and stopping ParentService and
 * the vibrator helper; WebRTC initialization gets its applicationContext.
 */
class ParentController(private val context: Context) {

    /**
     * SupervisorJob keeps one failing child from cancelling the rest. Main.immediate runs a launch
     * in place when already on the main thread, and otherwise dispatches callbacks from socket and
     * media threads onto it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Must stay above the flows that load saved stations and alert history, because property
     * initializers run in declaration order and those loaders read prefs.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _phase = MutableStateFlow<ParentPhase>(ParentPhase.Idle)
    val phase: StateFlow<ParentPhase> = _phase
    private val _battery = MutableStateFlow<BatteryState?>(null)
    val battery: StateFlow<BatteryState?> = _battery
    private val _settings = MutableStateFlow(StreamSettings())
    val settings: StateFlow<StreamSettings> = _settings
    private val _alertActive = MutableStateFlow(false)
    val alertActive: StateFlow<Boolean> = _alertActive
    /**
     * The buffer lets emit return without suspending while up to 8 events wait for slow
     * collectors. With no collector subscribed, an emitted value is not kept.
     */
    private val _alertEvents = MutableSharedFlow<Boolean>(extraBufferCapacity = 8)
    val alertEvents: SharedFlow<Boolean> = _alertEvents.asSharedFlow()
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice
    /** Видео станции встало. */
    private val _stallActive = MutableStateFlow(false)
    val stallActive: StateFlow<Boolean> = _stallActive
    private val _latencyMs = MutableStateFlow<Int?>(null)
    val latencyMs: StateFlow<Int?> = _latencyMs
    private val _videoSize = MutableStateFlow<Pair<Int, Int>?>(null)
    val videoSize: StateFlow<Pair<Int, Int>?> = _videoSize
    private val _videoTrack = MutableStateFlow<VideoTrack?>(null)
    val videoTrack: StateFlow<VideoTrack?> = _videoTrack
    private val _audioTrack = MutableStateFlow<AudioTrack?>(null)
    val audioTrack: StateFlow<AudioTrack?> = _audioTrack
    /**
     * Stored separately from the track so that a mute chosen before the audio track exists is
     * still applied when handleTrack receives it.
     */
    @Volatile internal var mutedInternal = false
        private set
    /**
     * These four audio-probe fields are reset in startCall for every new peer connection and only
     * drive log lines in probeAudioStats.
     */
    @Volatile private var audioBytesSeen = false
    @Volatile private var audioSilenceLogged = false
    @Volatile private var audioZeroTicks = 0
    @Volatile private var lastAudioBytes = -1L
    /** Приходил ли уже видеотрек (для текста «встало/не включилось»). */
    val hasSeenVideo: Boolean get() = hadStream
    val eglContext: EglBase.Context? get() = eglBase?.eglBaseContext
    private val _stationName = MutableStateFlow<String?>(null)
    val stationName: StateFlow<String?> = _stationName
    /**
     * Loaded once at construction; afterwards the list changes only through saveStation and
     * forgetStation, which also write it back to prefs.
     */
    private val _savedStations = MutableStateFlow(loadSavedStations())
    val savedStations: StateFlow<List<SavedStation>> = _savedStations.asStateFlow()
    /** Другие клиенты на той же станции (из Viewers, без нас). */
    private val _otherViewers = MutableStateFlow<List<SignalMessage.Viewer>>(emptyList())
    val otherViewers: StateFlow<List<SignalMessage.Viewer>> = _otherViewers.asStateFlow()
    /**
     * Newest events come first, because appendAlertHistory prepends.
     */
    private val _alertHistory = MutableStateFlow(loadAlertHistory())
    val alertHistory: StateFlow<List<AlertEvent>> = _alertHistory.asStateFlow()
    /**
     * Buffers up to 4 warnings, so the emit calls in handleMessage do not suspend while collectors
     * lag.
     */
    private val _batteryWarnings = MutableSharedFlow<BatteryWarning>(extraBufferCapacity = 4)
    val batteryWarnings: SharedFlow<BatteryWarning> = _batteryWarnings.asSharedFlow()
    /**
     * Both flags are cleared on each HelloOk, so every new session can warn once at each
     * threshold.
     */
    private var lowNotified20 = false   // одноразовое «батарея 20%»
    private var lowNotified10 = false   // одноразовое «батарея 10%»
    /** Видна ли сейчас активити. */
    @Volatile var activityVisible = true

    /**
     * Kept after disconnect and stopStation, so retryNow can reconnect to the last station without
     * a saved entry.
     */
    private var pairing: PairingInfo? = null
    /** Подключение ждёт рекламы. */
    var connectAdPending = false
    /** Колбэк на каждое подключение, начатое пользователем. */
    var onUserConnect: (() -> Unit)? = null

    /**
     * stopInternal sets stopped to true and cancels every job, so stopped is reset afterwards.
     * Otherwise scheduleRetry and the delayed reopen would ignore the new connection. The service
     * is left running here because it is started again two lines later.
     */
    fun connect(info: PairingInfo) {
        stopInternal(stopService = false)
        stopped = false
        attempt = 0
        pairing = info
        connectAdPending = true
        onUserConnect?.invoke()
        _stationName.value = null
        _phase.value = ParentPhase.Connecting(info.host)
        ParentService.start(context)
        // Runs last because openSocket reads pairing and returns immediately if it is null.
        openSocket()
    }

    /**
     * Always returns true; every failure is reported later through phase.
     */
    fun connectSaved(station: SavedStation): Boolean {
        connect(station.toPairing());
        return true
    }

    /**
     * Removes every entry that matches and writes the remaining list back to prefs at once.
     */
    fun forgetStation(station: SavedStation) {
        _savedStations.value = _savedStations.value.filterNot { it.matches(station) }
        persistStations(_savedStations.value)
    }

    /** Пользователь отключился сам. */
    fun disconnect() {
        // Unlike connect, this also stops ParentService, and the phase goes straight to Idle
        // instead of Failed.
        stopInternal(stopService = true)
        _phase.value = ParentPhase.Idle
    }

    fun retryNow() {
        // Falls back to the first saved station, the most recently saved one, because saveStation
        // prepends. With neither a pairing nor a saved station, nothing happens.
        val info = pairing ?: _savedStations.value.firstOrNull()?.toPairing() ?: return
        connect(info)
    }

    /** Попросить станцию остановить трансляцию и отключиться. */
    fun stopStation() {
        // Sent before hardStop, because hardStop closes the socket and clears ws. runCatching
        // discards any send error, so the local stop still happens.
        ws?.let { runCatching { it.send(SignalCodec.encode(SignalMessage.StopStation)) } }
        hardStop()
        _phase.value = ParentPhase.Failed(FailureReason.STOPPED, _stationName.value ?: pairing?.host ?: "")
    }


    // ── Команды клиента ──────────────────────────────────────────────────────

    fun setNightVision(on: Boolean) {
        // The local setting changes even when no socket is open; sendSetting then drops the
        // message without any error.
        _settings.value = _settings.value.copy(nightVision = on)
        sendSetting(SignalMessage.Setting(nightVision = on))
    }

    fun setQuality(name: String) {
        _settings.value = _settings.value.copy(quality = name)
        _notice.value = null
        sendSetting(SignalMessage.Setting(quality = name))
    }

    fun setMotionLevel(name: String) {
        _settings.value = _settings.value.copy(motionLevel = name)
        // Turning motion detection off also clears a live alert and its vibration, so the banner
        // does not outlive the feature.
        if (name == "OFF") {
            _alertActive.value = false
            MotionVibrator.stop(context)
        }
        sendSetting(SignalMessage.Setting(motionLevel = name))
    }

    /** Погасить тревогу и сообщить станции. */
    fun acknowledgeMotion() {
        // Clears the alert locally at once, without waiting for a reply from the station.
        _alertActive.value = false
        MotionVibrator.stop(context)
        sendSetting(SignalMessage.Setting(ackMotion = true))
    }

    fun setMuted(muted: Boolean) {
        mutedInternal = muted
        // When no audio track exists yet, this does nothing, and handleTrack applies mutedInternal
        // once the track arrives.
        _audioTrack.value?.setEnabled(!muted)
    }

    // ── Соединение ───────────────────────────────────────────────────────────

    private var ws: WebSocket? = null
    /** WebSocket, который мы считаем «живым». Коллбэки от любого другого — запоздалые, игнорим. */
    private var currentWs: WebSocket? = null
    /** Кэш OkHttpClient: пересоздаётся только при смене отпечатка станции. */
    private var cachedClient: OkHttpClient? = null
    /**
     * The fingerprint the cached client was built for; a different certSha256 forces a new client.
     */
    private var cachedFp: String? = null
    internal var pc: PeerConnection? = null
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null

    /**
     * Starts as true, so scheduleRetry and the delayed reopen do nothing before the first connect.
     */
    internal var stopped = true
    /**
     * Counts retries since the last HelloOk or connect; it drives backoffDelay and the
     * Reconnecting phase.
     */
    private var attempt = 0
    internal var retryJob: Job? = null
    private var pingJob: Job? = null
    private var stallJob: Job? = null
    private var latencyJob: Job? = null
    private var graceJob: Job? = null

    // stallTick — счётчики присутствия кадров.
    private var lastDecoded = 0L
    private var lastFrameAt = 0L
    private var everDecoded = false
    private var stalled = false
    private var hadStream = false
    /** Уже пробовали переподключить этот «стоп» — второй попытки нет. */
    private var stallReconnectDone = false
    // ICE станции, пришедшие до принятия answer.
    private val pendingIce = mutableListOf<SignalMessage.Ice>()
    /** RTT по WS (Ping → Pong). */
    private var wsRttMs: Int? = null
    /** Когда отправлен последний Ping. */
    private var lastPingSent = 0L

    /** Сохранённая громкость вызова до включения спикера, чтобы вернуть на выходе. */
    private var savedCallVolume = -1

    private var videoSizeSink: org.webrtc.VideoSink? = null

    /**
     * Created once and persisted with apply, so the same id goes into every Hello and is used to
     * drop this client from the Viewers list.
     */
    private val viewerId: String get() {
        val stored = prefs.getString(KEY_VIEWER_ID, null)
        if (stored != null) return stored
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_VIEWER_ID, id).apply()
        return id
    }

    /**
     * Tearing down first replaces currentWs, so the listener ignores any later callback from the
     * previous socket.
     */
    internal fun openSocket() {
        val info = pairing ?: return
        teardownSocketAndPc()
        // Соединение с чистого листа: старое уведомление станции больше неактуально.
        _notice.value = null
        // Живую тревогу и список гостей от прежней сессии гасим при каждом открытии сокета,
        // в том числе при авто-переподключении.
        _alertActive.value = false
        // Reset on reconnects too, so a guest list or alert from a session that dropped is not
        // shown against the new one.
        _otherViewers.value = emptyList()
        MotionVibrator.stop(context)
        _stallActive.value = false
        _latencyMs.value = null
        wsRttMs = null

        // OkHttpClient кэшируем, пересоздаём только при смене отпечатка станции.
        // Само соединение (ws) каждый раз новое.
        val tm = PinnedTrustManager(info.certSha256)
        // Reconnecting to the same station reuses the client and its connection pool. A station
        // with another certSha256 fails the takeIf check, and a client with a matching trust
        // manager is built and cached.
        val client = cachedClient?.takeIf { cachedFp == info.certSha256 } ?: run {
            val ssl = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(tm), SecureRandom())
            }
            // A read timeout of 0 disables OkHttp's read timeout, so an idle signaling socket
            // stays open. The 20 s ping interval makes OkHttp send WebSocket pings and fail the
            // socket when a pong does not come back.
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .sslSocketFactory(ssl.socketFactory, tm)
                .hostnameVerifier { _, _ -> true }   // доверие — отпечатку сертификата
                .build()
                .also { cachedClient = it; cachedFp = info.certSha256 }
        }

        // A new WebSocket is opened every time, even when the client is reused; its listener
        // closure checks identity against currentWs.
        val newWs = client.newWebSocket(
            Request.Builder().url("wss://${info.host}:${info.port}/ws").build(),
            listener(),
        )
        currentWs = newWs
        ws = newWs
        DebugLog.i("parent", "ws открывается: ${info.host}:${info.port}")
    }

    /**
     * Callbacks run on OkHttp's threads. Each one first checks that the socket is still currentWs,
     * and any state change is relaunched on the main scope.
     */
    private fun listener(): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (webSocket !== currentWs) return   // запоздалый от старого сокета
            DebugLog.i("parent", "ws открыт")
            // The token falls back to an empty string if pairing was cleared; the station answers
            // with HelloOk or HelloErr.
            val hello = SignalMessage.Hello(
                token = pairing?.token ?: "",
                client = CLIENT,
                name = Build.MODEL ?: "android",
                viewerId = viewerId,
            )
            webSocket.send(SignalCodec.encode(hello))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== currentWs) return
            // A message that cannot be decoded is logged with its text and dropped; the socket
            // stays open.
            val msg = runCatching { SignalCodec.decode(text) }
                .onFailure { DebugLog.w("parent", "битое сообщение: $text", it) }
                .getOrNull() ?: return
            // Each message gets its own coroutine on the main thread, so handleMessage never runs
            // on OkHttp's reader thread.
            scope.launch { handleMessage(msg) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket !== currentWs || stopped) return   // запоздалый сбой старого сокета
            // Any SSLException is treated as a certificate mismatch and ends in Failed(UNTRUSTED)
            // with no retry. Every other failure goes to scheduleRetry.
            val untrusted = t is SSLException   // отпечаток не совпал — не ретраим
            DebugLog.w("parent", "ws упал: ${t.message}")
            if (untrusted) {
                // hardStop marks it stopped, on the main thread, so no retry is scheduled for this
                // station until connect is called again.
                scope.launch {
                    hardStop()
                    _phase.value = ParentPhase.Failed(FailureReason.UNTRUSTED, _stationName.value ?: pairing?.host ?: "")
                }
                return
            }
            // Relaunched on main because scheduleRetry reads and writes fields that the main
            // thread owns.
            scope.launch { scheduleRetry() }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A close while stopped, or from a replaced socket, is ignored, so a deliberate
            // teardown does not start a retry.
            if (webSocket !== currentWs || stopped) return
            DebugLog.i("parent", "ws закрыт, code=$code")
            scope.launch { scheduleRetry() }
        }
    }

    /**
     * Runs on the main thread, one launch per message. Within each launch it suspends only where
     * it emits to a SharedFlow.
     */
    internal suspend fun handleMessage(msg: SignalMessage) {
        when (msg) {
            is SignalMessage.HelloOk -> {
                // A successful login resets the backoff, so the next failure waits about 2 s
                // again.
                attempt = 0
                _stationName.value = msg.station
                // Writes or refreshes the saved entry for the current pairing under the name the
                // station reports.
                saveStation(msg.station)
                // Свежее соединение — заряд ещё не пришёл: сбрасываем значение с прошлой сессии.
                _battery.value = null
                lowNotified20 = false
                lowNotified10 = false
                // Restarts the frame clock, so the stall timer measures from login and not from a
                // previous session.
                resetStall()
                _phase.value = ParentPhase.Connected
                // первый пинг не ждём 20 с — измерим латентность сразу после входа
                sendPing()
                // The timers start before the call exists. stallTick and updateLatency return
                // early while pc is null.
                startTimers()
                startCall()
            }
            is SignalMessage.HelloErr -> when (msg.code) {
                "bad_token" -> {
                    // Токен не принят — без повторов.
                    hardStop(); _phase.value = ParentPhase.Failed(FailureReason.BAD_TOKEN, _stationName.value ?: pairing?.host ?: "")
                }
                "busy" -> {
                    // Станция занята — повтор через 10 с без смены фазы на Reconnecting.
                    _phase.value = ParentPhase.Busy(_stationName.value ?: pairing?.host ?: "")
                    // The busy case keeps the Busy phase on screen (showsPhase = false) and waits
                    // a fixed 10 s instead of using backoffDelay. attempt still grows.
                    scheduleRetry(BUSY_RETRY_MS, showsPhase = false)
                }
                "replaced" -> {
                    // Нас заменило другое подключение — повторов нет.
                    hardStop()
                    _phase.value = ParentPhase.Failed(FailureReason.REPLACED, _stationName.value ?: pairing?.host ?: "")
                }
                else -> scheduleRetry()
            }
            is SignalMessage.Answer -> {
                // An answer that arrives with no peer connection, for example after a teardown, is
                // dropped.
                val peer = pc ?: return
                peer.setRemoteDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        // Answer принят — накопленные кандидаты станции отдаём пачкой.
                        val batch = synchronized(pendingIce) { pendingIce.toList().also { pendingIce.clear() } }
                        batch.forEach { peer.addIceCandidate(it.toNativeCandidate()) }
                    }
                }, org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, msg.sdp))
            }
            is SignalMessage.Ice -> {
                // A blank candidate marks the end of the station's gathering and is not passed to
                // WebRTC.
                if (msg.candidate.isBlank()) return   // конец сбора кандидатов — нам не нужен
                val peer = pc
                // До remoteDescription кандидаты копим, после onSetSuccess отдаём пачкой.
                if (peer == null || peer.remoteDescription == null) {
                    // Queued until the answer is applied; teardownPc clears the queue, so
                    // candidates never carry over to a later peer connection.
                    synchronized(pendingIce) { pendingIce += msg }
                } else {
                    peer.addIceCandidate(msg.toNativeCandidate())
                }
            }
            is SignalMessage.Alert -> {
                // Only the exact string "motion_on" counts as on; any other event value clears the
                // alert.
                val on = msg.event == "motion_on"
                _alertActive.value = on
                if (on) {
                    // Вибрация уважает тихие часы и паузу.
                    if (ParentSettings.alertVibration(context)
                        && !ParentSettings.isQuietNow(context)
                        && System.currentTimeMillis() >= ParentSettings.snoozeUntil(context)
                    ) MotionVibrator.start(context)
                } else {
                    MotionVibrator.stop(context)
                }
                // Emitted after the vibration decision, so the event goes out even when quiet
                // hours or snooze suppress the vibration.
                _alertEvents.emit(on)
                // Both the start and the end of an alert are recorded, each with the local receive
                // time.
                appendAlertHistory(AlertEvent(System.currentTimeMillis(), on))
            }
            is SignalMessage.Battery -> {
                val prev = _battery.value
                // Stored before the threshold checks, so the UI shows the new level even when a
                // warning fires.
                _battery.value = BatteryState(msg.percent, msg.charging)
                // Одноразовые предупреждения, когда заряд впервые упал до 20% и до 10%.
                if (msg.percent <= 10 && !lowNotified10) {
                    lowNotified10 = true
                    _batteryWarnings.emit(BatteryWarning(msg.percent, critical = true))
                } else if (msg.percent <= 20 && !lowNotified20) {
                    lowNotified20 = true
                    _batteryWarnings.emit(BatteryWarning(msg.percent, critical = false))
                }
                // _battery is cleared on each HelloOk, so this logs only the first reading of
                // every session.
                if (prev == null) DebugLog.i("parent", "батарея станции: ${msg.percent}%")
            }
            is SignalMessage.Setting -> _settings.value = _settings.value.copy(
                quality = msg.quality ?: _settings.value.quality,
                nightVision = msg.nightVision ?: _settings.value.nightVision,
                motionLevel = msg.motionLevel ?: when (msg.motionAlert) {
                    // An older-style message with only motionAlert maps true to "NORMAL" and false
                    // to "OFF". An explicit motionLevel wins, and if both are missing the current
                    // level is kept.
                    true -> "NORMAL"
                    false -> "OFF"
                    null -> _settings.value.motionLevel
                },
            )
            is SignalMessage.Notice -> when (msg.code) {
                "night_pool" -> _notice.value = msg.code
                "night_pool_ok" -> _notice.value = null
                "stopping" -> { hardStop(); _phase.value = ParentPhase.Failed(FailureReason.STOPPED, _stationName.value ?: "") }
            }
            is SignalMessage.Pong -> {
                // туда-обратно по WS: отправили ping — пришёл pong, считаем разницу
                if (lastPingSent > 0) wsRttMs = (System.currentTimeMillis() - lastPingSent).toInt()
            }
            is SignalMessage.Viewers -> {
                // Выкидываем себя из списка.
                _otherViewers.value = msg.viewers.filter { it.viewerId != viewerId }
            }
            else -> Unit
        }
    }

    /**
     * Silently does nothing when there is no socket; send errors are swallowed.
     */
    private fun sendSetting(setting: SignalMessage.Setting) {
        val socket = ws ?: return
        runCatching { socket.send(SignalCodec.encode(setting)) }
    }

    /**
     * Maps the signaling fields one to one onto WebRTC's constructor order: mid, m-line index,
     * then the SDP line.
     */
    private fun SignalMessage.Ice.toNativeCandidate(): IceCandidate =
        IceCandidate(sdpMid, sdpMLineIndex, candidate)

    // ── Снос ─────────────────────────────────────────────────────────────────

    private fun hardStop() {
        // Unlike stopInternal, this also stops the service unconditionally. It does not clear the
        // published flows or cancel the scope's children, so callers set the Failed phase right
        // after it.
        stopped = true
        retryJob?.cancel(); retryJob = null
        stopTimers()
        MotionVibrator.stop(context)
        ParentService.stop(context)
        teardownSocketAndPc()
    }

    /**
     * The guard drops a second request while a retry is already waiting. A stall, a media failure
     * and a socket close arriving together therefore produce only one reconnect.
     */
    internal fun scheduleRetry(delayMs: Long? = null, showsPhase: Boolean = true) {
        if (stopped || retryJob?.isActive == true) return
        attempt += 1
        // With the default delay on a third attempt, backoffDelay gives 8 000 ms times a jitter of
        // 0.8 to 1.2, that is 6 400 to 9 600 ms.
        val waitMs = delayMs ?: backoffDelay()
        // retryInSec rounds up, e.g. 6 400 ms shows as 7.
        if (showsPhase) _phase.value = ParentPhase.Reconnecting(
            station = _stationName.value ?: pairing?.host ?: "",
            attempt = attempt,
            retryInSec = kotlin.math.ceil(waitMs / 1000.0).toInt(),
            hadStream = hadStream,
        )
        // Сбрасываем отсчёт кадров, иначе новое соединение унаследует старый счётчик
        // и залипший stalled=true.
        resetStall()
        // Старый WebRTC сносим сразу.
        teardownPc()
        // stopped is checked again after the delay, because a disconnect during the wait cancels
        // the job. A hardStop from a callback also sets the flag before the socket reopens.
        retryJob = scope.launch {
            delay(waitMs)
            if (!stopped) openSocket()
        }
    }

    /**
     * Example: attempt 1 gives a base of 2 000 ms and 1 600 to 2 400 ms after jitter. From attempt
     * 5 onward, 2^5 = 32 is capped at 30, so the delay stays between 24 and 36 s.
     */
    private fun backoffDelay(): Long {
        val base = min(30.0, 2.0.pow(min(attempt, 5))) * 1000
        val jitter = 0.8 + SecureRandom().nextDouble() * 0.4
        return (base * jitter).toLong()
    }

    // ── WebRTC ───────────────────────────────────────────────────────────────

    private fun startCall() {
        // Only one peer connection exists at a time; teardownPc clears pc before a new call can
        // start.
        if (pc != null) return
        ensureFactory()
        val fac = factory ?: return
        // No ICE servers are configured, so only candidates from the device's own interfaces are
        // offered.
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val peer = fac.createPeerConnection(config, observer())
        if (peer == null) {
            DebugLog.w("parent", "PeerConnection не создался")
            // A failed creation goes through the normal retry path, which also reopens the socket.
            scheduleRetry()
            return
        }
        pc = peer
        // The audio probe restarts with each new peer connection, so its logs describe the current
        // call.
        audioBytesSeen = false
        audioSilenceLogged = false
        audioZeroTicks = 0
        lastAudioBytes = -1L

        // Both transceivers are receive-only, so the offer asks the station for audio and video
        // and sends no media back.
        val recv = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
        peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, recv)
        peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, recv)

        peer.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(desc: org.webrtc.SessionDescription) {
                // pc is read again because this callback arrives on a WebRTC thread; after a
                // teardown it is null and the offer is dropped.
                val current = pc ?: return
                current.setLocalDescription(sdpObserver(), desc)
                // The offer JSON is built by hand, with JSONObject.quote escaping the SDP text. It
                // is sent without waiting for setLocalDescription to finish.
                sendRaw("""{"type":"offer","sdp":${org.json.JSONObject.quote(desc.description)}}""")
            }
            override fun onCreateFailure(error: String) {
                DebugLog.w("parent", "offer fail: $error")
                // Hopped onto the main scope because this callback runs on a WebRTC thread.
                scope.launch { scheduleRetry() }
            }
        }, MediaConstraints())
        DebugLog.i("parent", "offer отправлен")
    }

    private fun observer() = object : PeerConnection.Observer {
        // Local candidates are sent as soon as they are found, without batching; sendRaw drops
        // them if the socket is already gone.
        override fun onIceCandidate(candidate: IceCandidate) {
            sendRaw(
                SignalCodec.encode(
                    SignalMessage.Ice(
                        candidate.sdp,
                        candidate.sdpMid,
                        candidate.sdpMLineIndex,
                    )
                )
            )
        }
        override fun onTrack(transceiver: RtpTransceiver) {
            // Трек берём прямо с receiver'а трансивера.
            handleTrack(transceiver.receiver.track())
        }
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            DebugLog.i("parent", "медиа: $state")
            when (state) {
                // Routing is applied on CONNECTED and again when the audio track arrives; the
                // savedCallVolume guard keeps the first captured volume.
                PeerConnection.PeerConnectionState.CONNECTED -> enableSpeaker()
                // Сеть не всегда отдаёт FAILED — иногда глохнет в DISCONNECTED. Даём 3 с
                // на само-лечение, дальше — рестарт.
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    graceJob?.cancel()
                    // After the 3 s wait, a retry happens only if stallTick has already flagged
                    // missing frames. A DISCONNECTED state with frames still arriving is left
                    // alone.
                    graceJob = scope.launch {
                        delay(DISCONNECT_GRACE_MS)
                        if (!stopped && _stallActive.value) scheduleRetry()
                    }
                }
                // Relaunched on main; stopped is checked there, so a failure reported during a
                // deliberate stop does nothing.
                PeerConnection.PeerConnectionState.FAILED -> scope.launch { if (!stopped) scheduleRetry() }
                else -> Unit
            }
        }
        override fun onAddStream(stream: MediaStream) {}
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        // Both onAddTrack and onTrack can deliver the same track, so handleTrack must be safe to
        // call twice.
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) = handleTrack(receiver.track())
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onRemoveStream(stream: MediaStream) {}
    }

    /**
     * Called from WebRTC threads for both audio and video; any other kind of track or a null is
     * ignored.
     */
    private fun handleTrack(track: MediaStreamTrack?) {
        when (track) {
            is VideoTrack -> {
                DebugLog.i("parent", "получен видеотрек")
                hadStream = true   // станция видна — дальше это уже разрыв, а не «не включилось»
                resetStall()
                _videoTrack.value = track
                // Runs for every decoded frame. StateFlow skips equal values, so the UI sees a new
                // size only when the rotated dimensions change.
                val sink = org.webrtc.VideoSink { frame ->
                    _videoSize.value = frame.rotatedWidth to frame.rotatedHeight
                }
                // onTrack and onAddTrack both bring the track: the earlier size sink goes first.
                videoSizeSink?.let { runCatching { track.removeSink(it) } }
                videoSizeSink = sink
                track.addSink(sink)
            }
            is AudioTrack -> {
                DebugLog.i("parent", "получен аудиотрек")
                // The current mute choice is applied before the track is published, so the UI
                // never plays audio that should be muted.
                track.setEnabled(!mutedInternal)
                _audioTrack.value = track
                // Аудио пришло — переводим звук во внешний динамик.
                enableSpeaker()
            }
            else -> {}
        }
    }

    /**
     * Sends fail quietly: no socket means the message is dropped, and send errors are swallowed.
     */
    private fun sendRaw(text: String) {
        val socket = ws ?: return
        runCatching { socket.send(text) }
    }

    /**
     * The factory and its EGL context are created once per controller and reused for every call;
     * teardownPc disposes only the peer connection.
     */
    private fun ensureFactory() {
        if (factory != null) return
        // initialize — глобальная инициализация WebRTC, вызываем её один раз за процесс.
        if (!webrtcInitialized) {
            runCatching {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
            }.onFailure { DebugLog.w("parent", "инициализация WebRTC повторная", it) }
            // The flag is set even when initialize throws, so it is never attempted twice in the
            // process. The flag sits in the companion, so it is shared by every controller.
            webrtcInitialized = true
        }
        val egl = EglBase.create()
        eglBase = egl
        factory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .createPeerConnectionFactory()
    }

    /**
     * Used for setLocalDescription, where only a failure is worth noting; success needs no action.
     */
    private fun sdpObserver() = object : SdpObserverAdapter() {
        override fun onSetFailure(error: String) = DebugLog.w("parent", "sdp fail: $error")
    }

    // ── Таймеры ──────────────────────────────────────────────────────────────

    private fun startTimers() {
        // Cancels any previous timers first, so a second HelloOk does not start duplicate loops.
        stopTimers()
        pingJob = scope.launch {
            // Pings at once and then every 20 s. Because HelloOk also pings, two pings go out
            // right after login and the later one sets lastPingSent.
            while (true) { sendPing(); delay(PING_INTERVAL_MS) }
        }
        stallJob = scope.launch {
            // The first stall check waits one tick, 2 s, after login.
            delay(STALL_TICK_MS)
            while (true) { stallTick(); delay(STALL_TICK_MS) }
        }
        latencyJob = scope.launch {
            // Latency is polled every 3 s, first after 3 s. The 5-tick silence warning in
            // probeAudioStats relies on this period to mean about 15 s.
            delay(3_000)
            while (true) { updateLatency(); delay(3_000) }
        }
    }

    private fun stopTimers() {
        pingJob?.cancel(); pingJob = null
        stallJob?.cancel(); stallJob = null
        latencyJob?.cancel(); latencyJob = null
        graceJob?.cancel(); graceJob = null
    }

    private fun sendPing() {
        // Only the most recent send time is kept, so a Pong is measured against the latest Ping,
        // whichever one it answers.
        lastPingSent = System.currentTimeMillis()
        sendRaw(SignalCodec.encode(SignalMessage.Ping))
    }

    /** Следит, идут ли декодированные кадры; при остановке — одна попытка переподключения. */
    private suspend fun stallTick() {
        // Example: with no frame ever decoded the limit is 12 s; once frames have flowed it is 5
        // s. With 2 s ticks, a stall is flagged 5 to 7 s after the last frame.
        val peer = pc ?: return
        if (stopped) return
        // Until the station's inbound video shows up in the stats, the tick does nothing and no
        // stall can be declared.
        val decoded = fetchStats(peer).decoded ?: return
        // Compared with the previous tick's count; resetStall sets it back to 0, so the first
        // nonzero count after a reset counts as progress.
        val advanced = decoded > lastDecoded
        if (decoded > 0) everDecoded = true
        lastDecoded = decoded
        val now = System.currentTimeMillis()
        if (advanced) {
            lastFrameAt = now
            if (stalled) {
                stalled = false
                // Only fresh frames re-arm the one reconnect per stall. resetStall leaves the flag
                // alone, so a stall that survives its reconnect does not trigger another.
                stallReconnectDone = false
                _stallActive.value = false
            }
            return
        }
        // Первый кадр ждём дольше, чем следующий.
        val limit = if (everDecoded) STALL_AFTER_MS else STALL_FIRST_MS
        // The stall is reported once per episode; later ticks without frames do not flip it again
        // until frames resume.
        if (!stalled && now - lastFrameAt > limit) {
            stalled = true
            _stallActive.value = true
            DebugLog.i("parent", "стад: кадров нет ${(now - lastFrameAt) / 1000} с")
            if (!stallReconnectDone) {
                stallReconnectDone = true
                scheduleRetry()
            }
        }
    }

    /**
     * Used on login, on each retry and when a video track arrives. Setting lastFrameAt to now
     * gives the new stream the full 12 s first-frame window.
     */
    private fun resetStall() {
        stalled = false
        everDecoded = false
        lastDecoded = 0
        lastFrameAt = System.currentTimeMillis()
        _stallActive.value = false
    }

    /**
     * Bridges the callback-based getStats into a suspend call. isActive stops a late report from
     * resuming a coroutine that stopTimers has already cancelled.
     */
    private suspend fun fetchStats(connection: PeerConnection): StatsSnapshot =
        suspendCancellableCoroutine { cont ->
            connection.getStats { report ->
                var decoded: Long? = null
                var width: Int? = null
                var height: Int? = null
                var rttMs: Int? = null
                var audioBytes: Long? = null
                var audioEnergy: Double? = null
                // When several stats match, the last one in the map wins. Fields the report lacks
                // stay null, and callers treat null as "no data".
                for (stat in report.statsMap.values) {
                    val members = stat.members
                    when (stat.type) {
                        "inbound-rtp" -> {
                            when (members["kind"]) {
                                "video" -> {
                                    decoded = (members["framesDecoded"] as? Number)?.toLong()
                                    width = (members["frameWidth"] as? Number)?.toInt()
                                    height = (members["frameHeight"] as? Number)?.toInt()
                                }
                                "audio" -> {
                                    audioBytes = (members["bytesReceived"] as? Number)?.toLong()
                                    audioEnergy = (members["totalAudioEnergy"] as? Number)?.toDouble()
                                }
                            }
                        }
                        "candidate-pair" -> {
                            // Only the succeeded pair gives the media RTT. It is reported in
                            // seconds, so 0.045 becomes 45 ms.
                            if (members["state"] == "succeeded") {
                                (members["currentRoundTripTime"] as? Number)?.let { rttMs = (it.toDouble() * 1000).toInt() }
                            }
                        }
                    }
                }
                if (cont.isActive) cont.resume(StatsSnapshot(decoded, width, height, rttMs, audioBytes, audioEnergy))
            }
        }

    /** Латентность = медиа-RTT; нет — RTT по WS-пингу. */
    private suspend fun updateLatency() {
        // Example: while no candidate pair has succeeded, rttMs is null and the last WebSocket
        // ping RTT is shown; without either, the latency is null.
        val peer = pc ?: return
        if (stopped) return
        val stats = fetchStats(peer)
        _latencyMs.value = stats.rttMs ?: wsRttMs
        probeAudioStats(stats)
    }

    /** Проверка, что звук станции реально приходит (только лог). */
    private fun probeAudioStats(stats: StatsSnapshot) {
        // Nothing is tracked until the audio inbound stat appears. A missing energy value counts
        // as 0.
        val bytes = stats.audioBytes ?: return
        val energy = stats.audioEnergy ?: 0.0
        // The first sample only records a baseline, because lastAudioBytes starts at -1. Growth is
        // judged from the second sample on.
        if (lastAudioBytes >= 0 && bytes > lastAudioBytes) {
            if (!audioBytesSeen) {
                audioBytesSeen = true
                DebugLog.i("webrtc-audio", "звук станции идёт: $bytes байт, энергия=$energy")
            } else if (!audioSilenceLogged && energy == 0.0 && bytes > 50_000) {
                audioSilenceLogged = true
                DebugLog.w("webrtc-audio", "байты звука идут ($bytes), но энергия 0 — станция шлёт тишину (микрофон станции молчит)")
            }
        } else if (bytes == 0L && _audioTrack.value != null) {
            // Counts polls with zero bytes while a track exists. The warning fires only on exactly
            // the fifth, about 15 s at the 3 s poll rate.
            audioZeroTicks++
            if (audioZeroTicks == 5 && !audioBytesSeen) {
                DebugLog.w("webrtc-audio", "аудиотрек получен, но байт станции нет за ~15 c — станция не шлёт звук")
            }
        }
        lastAudioBytes = bytes
    }

    private fun enableSpeaker() {
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Each step is inside runCatching, so a device that rejects any part of the routing
            // logs one warning and keeps the call running.
            am.mode = AudioManager.MODE_IN_COMMUNICATION   // спикерфон = режим голосовой связи
            // Звук WebRTC играет в STREAM_VOICE_CALL, её громкость независима от STREAM_MUSIC.
            // Выводим на максимум на время сессии, прежнюю запоминаем.
            if (savedCallVolume < 0) savedCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            // The flags argument of 0 changes the volume without showing the system volume UI. The
            // original volume is captured only once, because this method runs both on CONNECTED
            // and when the audio track arrives; a second capture would store the maximum.
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+: явно назначаем встроенный динамик коммуникационным устройством.
                val speaker = am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // setCommunicationDevice returns false when the device refuses; with no built-in
                // speaker listed, the result is also false.
                val set = speaker?.let { am.setCommunicationDevice(it) } ?: false
                DebugLog.i("parent", "маршрут: mode=${am.mode} спикер=${if (set) "выбран" else "НЕ выбран"} громкость=${am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)}/${am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)}")
            } else {
                @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
                DebugLog.i("parent", "маршрут: mode=${am.mode} speakerphone=${am.isSpeakerphoneOn} громкость=${am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)}/${am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)}")
            }
        }.onFailure { DebugLog.w("parent", "спикер не включился", it) }
    }

    /**
     * Reverses enableSpeaker: it restores the captured volume, releases the communication device
     * or speakerphone, then returns the mode to normal.
     */
    private fun restoreAudioRoute() {
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (savedCallVolume >= 0) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedCallVolume, 0)
                // Reset to -1, so the next session captures the user's volume afresh.
                savedCallVolume = -1
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
            am.mode = AudioManager.MODE_NORMAL
        }.onFailure { DebugLog.w("parent", "аудио-маршрут не восстановлен", it) }
    }

    // ── Снос ─────────────────────────────────────────────────────────────────

    private fun teardownPc() {
        // Old candidates are dropped, so they can never be applied to the next peer connection.
        synchronized(pendingIce) { pendingIce.clear() }
        // Снимаем приёмник размера кадра с видеотрека перед закрытием соединения.
        val vt = _videoTrack.value
        val sink = videoSizeSink
        // The sink is removed before dispose, while the track is still alive.
        if (vt != null && sink != null) runCatching { vt.removeSink(sink) }
        videoSizeSink = null
        // The size and both tracks are cleared, so the UI stops rendering tracks that belong to a
        // disposed connection.
        _videoSize.value = null
        pc?.dispose(); pc = null
        _videoTrack.value = null
        _audioTrack.value = null
        // Called on every teardown, retries included, so the audio route returns to normal between
        // attempts until CONNECTED applies it again.
        restoreAudioRoute()   // вернуть звук из режима связи
    }

    private fun teardownSocketAndPc() {
        // Code 1000 is a normal close. Clearing currentWs right after means the listener ignores
        // this socket's onClosed and does not retry.
        ws?.let { runCatching { it.close(1000, null) } }
        ws = null
        currentWs = null
        teardownPc()
    }

    /**
     * stopService is false for connect, which restarts the service itself, and true for
     * disconnect.
     */
    private fun stopInternal(stopService: Boolean) {
        stopped = true
        retryJob?.cancel(); retryJob = null
        stopTimers()
        teardownSocketAndPc()
        if (stopService) ParentService.stop(context)
        _alertActive.value = false   // иначе остаётся вечный баннер о давней тревоге без связи
        _otherViewers.value = emptyList()
        MotionVibrator.stop(context)
        _stallActive.value = false
        _notice.value = null
        _battery.value = null
        _latencyMs.value = null
        // Cancels every coroutine still in the scope: timers, retries, the grace check and pending
        // message handlers. The SupervisorJob itself stays active, so later launches still work.
        scope.coroutineContext.cancelChildren()
    }

    // ── Список станций ───────────────────────────────────────────────────────

    private fun saveStation(name: String) {
        // The local pairing shadows the property, giving a non-null snapshot for the rest of the
        // method.
        val pairing = pairing ?: return
        // The earlier entry is looked up by host, port and fingerprint, so its original addedAt
        // survives a rename or token change.
        val previous = _savedStations.value.firstOrNull {
            it.host == pairing.host && it.port == pairing.port && it.certSha256 == pairing.certSha256
        }
        val entry = SavedStation(
            host = pairing.host,
            port = pairing.port,
            token = pairing.token,
            certSha256 = pairing.certSha256,
            name = name,
            addedAt = previous?.takeIf { it.addedAt != 0L }?.addedAt ?: System.currentTimeMillis(),
        )
        // Убираем и прежнюю запись, чтобы не было дублей.
        _savedStations.value = (listOf(entry) + _savedStations.value.filterNot { it.matches(entry) })
            .take(MAX_SAVED_STATIONS)
        persistStations(_savedStations.value)
    }

    /**
     * Stored under short keys: fp for the fingerprint and ts for addedAt. loadSavedStations reads
     * the same names.
     */
    private fun persistStations(list: List<SavedStation>) {
        val arr = org.json.JSONArray()
        list.forEach {
            arr.put(org.json.JSONObject().put("host", it.host).put("port", it.port).put("token", it.token)
                .put("fp", it.certSha256).put("name", it.name).put("ts", it.addedAt))
        }
        prefs.edit().putString(KEY_STATIONS_JSON, arr.toString()).apply()
    }

    /**
     * Runs during construction, so it must not touch flows declared after _savedStations.
     */
    private fun loadSavedStations(): List<SavedStation> {
        // When the JSON key exists, its result is returned even if empty or unreadable; migration
        // from the old keys runs only while the key is absent.
        prefs.getString(KEY_STATIONS_JSON, null)?.let { json ->
            return runCatching {
                val arr = org.json.JSONArray(json)
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val host = o.optString("host"); val token = o.optString("token"); val fp = o.optString("fp")
                    // Entries missing a host, token or fingerprint are skipped. A missing port
                    // defaults to 8443 and a missing ts to 0.
                    if (host.isEmpty() || token.isEmpty() || fp.isEmpty()) null
                    else SavedStation(host, o.optInt("port", 8443), token, fp, o.optString("name"), o.optLong("ts", 0))
                }.take(MAX_SAVED_STATIONS)
            }.getOrDefault(emptyList())
        }
        // одноразовая миграция со старого формата
        val host = prefs.getString(KEY_HOST, null); val token = prefs.getString(KEY_TOKEN, null); val fp = prefs.getString(KEY_FP, null)
        // Writing the new JSON key means later loads take the first branch, so this migration
        // happens once.
        if (host != null && token != null && fp != null) {
            val migrated = listOf(SavedStation(host, prefs.getInt(KEY_PORT, 8443), token, fp, prefs.getString(KEY_NAME, "") ?: ""))
                .take(MAX_SAVED_STATIONS)
            persistStations(migrated)
            return migrated
        }
        return emptyList()
    }

    // ── История тревог ───────────────────────────────────────────────────────

    private fun appendAlertHistory(event: AlertEvent) {
        // Each event rewrites the whole list, capped at 50 entries with the newest first.
        _alertHistory.value = (listOf(event) + _alertHistory.value).take(MAX_ALERT_HISTORY)
        val arr = org.json.JSONArray()
        _alertHistory.value.forEach { arr.put(org.json.JSONObject().put("ts", it.ts).put("on", it.on)) }
        prefs.edit().putString(KEY_ALERT_HISTORY, arr.toString()).apply()
    }

    /**
     * An unreadable stored value yields an empty history. Missing fields default to ts 0 and on =
     * false.
     */
    private fun loadAlertHistory(): List<AlertEvent> =
        prefs.getString(KEY_ALERT_HISTORY, null)?.let { json ->
            runCatching {
                val arr = org.json.JSONArray(json)
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    AlertEvent(o.optLong("ts", 0), o.optBoolean("on", false))
                }.takeLast(MAX_ALERT_HISTORY)
            }.getOrDefault(emptyList())
        } ?: emptyList()

    /**
     * Gives every SdpObserver method a default, so anonymous observers override only what they
     * use. Set failures are always logged.
     */
    internal abstract class SdpObserverAdapter : org.webrtc.SdpObserver {
        override fun onCreateSuccess(desc: org.webrtc.SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) = DebugLog.w("parent", "sdp fail: $error")
    }

    /**
     * A null field means the matching stat was not in the report.
     */
    internal class StatsSnapshot(
        val decoded: Long?,
        val width: Int?,
        val height: Int?,
        val rttMs: Int?,
        val audioBytes: Long? = null,
        val audioEnergy: Double? = null,
    )

    companion object {
        private const val CLIENT = "app-android"
        private const val PREFS = "obvolio-parent"
        private const val KEY_VIEWER_ID = "viewer_id"
        private const val KEY_STATIONS_JSON = "stations_json"
        // старые ключи одной станции — для одноразовой миграции
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
        private const val KEY_TOKEN = "token"
        private const val KEY_FP = "fp"
        private const val KEY_NAME = "name"
        private const val KEY_TS = "ts"
        // опрос кадров
        private const val STALL_TICK_MS = 2_000L
        private const val STALL_FIRST_MS = 12_000L       // дольше ждём первый кадр
        private const val STALL_AFTER_MS = 5_000L
        private const val PING_INTERVAL_MS = 20_000L
        /**
         * A busy station is retried after a fixed 10 s instead of the exponential backoff.
         */
        private const val BUSY_RETRY_MS = 10_000L
        /**
         * Applied both when saving and when loading the station list.
         */
        private const val MAX_SAVED_STATIONS = 10
        private const val MAX_ALERT_HISTORY = 50
        /** Сколько ждать после DISCONNECTED, дав медиа шанс ожить само. */
        private const val DISCONNECT_GRACE_MS = 3_000L
        /** Инициализация WebRTC — глобальная на процесс. */
        @Volatile
        private var webrtcInitialized = false
        /**
         * Alert history is persisted under its own JSON key, separate from the station list.
         */
        private const val KEY_ALERT_HISTORY = "alert_history_json"
    }
}
