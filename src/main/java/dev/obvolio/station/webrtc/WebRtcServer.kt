/*
 * Serves live camera and microphone to WebRTC viewers, one PeerConnection per signalling session,
 * all fed by one shared capture pipeline. An offer goes from onOffer to handleOffer, which starts
 * capture through ensureCapture, creates the peer with the shared tracks, applies the remote SDP,
 * replays any buffered ICE and sends back an answer. Frames pass through NightVisionProcessor
 * before encoding. A timed watchdog and quality changes both restart the camera on the same
 * VideoSource, so peers are kept. Capture fields are changed under this object's lock. Capture
 * stops some time after the last viewer closes, and dispose tears everything down.
 */
package dev.obvolio.station.webrtc

import android.content.Context
import android.os.SystemClock
import dev.obvolio.protocol.SignalMessage
import dev.obvolio.station.WebrtcBridge
import dev.obvolio.station.debug.DebugLog
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Камера и микрофон захватываются только когда есть активный зритель и
 * освобождаются, когда зрителей не осталось (через [IDLE_TIMEOUT_MS], чтобы
 * короткие переподключения не трогали камеру).
 */
class WebRtcServer(
    private val context: Context,
) : WebrtcBridge {

    /**
     * One EGL context shared by the encoder and decoder factories and by every
     * SurfaceTextureHelper; dispose releases it last, after the factory that uses it.
     */
    private val egl = EglBase.create()

    /**
     * Lazy, so the native library is set up on first use, which is the first offer reaching
     * ensureCapture; initialize must run before builder, so both sit in one initializer.
     */
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions(),
        )
        // The third argument turns on H.264 high profile in the default encoder factory.
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(egl.eglBaseContext, /* enableIntelVp8Encoder= */ true, true),
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * Per-viewer state: remoteSet becomes true once the offer is applied, and until then remote
     * candidates wait in pendingIce, because addIceCandidate needs a remote description.
     */
    private class PeerData(val pc: PeerConnection) {
        val remoteSet = AtomicBoolean(false)
        val pendingIce: MutableList<IceCandidate> = Collections.synchronizedList(mutableListOf())

        /**
         * Кандидаты до setRemoteDescription буферизуются лишь до предела;
         * сверх него они отбрасываются.
         */
        fun queueIce(ice: IceCandidate): Boolean = synchronized(pendingIce) {
            // The size check and the add happen under the list's own lock, so they cannot
            // interleave with the drain in onSetSuccess; with MAX_PENDING_ICE = 100, the 101st
            // early candidate returns false and onIce logs it.
            if (pendingIce.size >= MAX_PENDING_ICE) false else pendingIce.add(ice)
        }
    }

    /**
     * Keyed by signalling session id; entries leave only through closePeer or dispose, and an
     * empty map is what the idle logic treats as no viewers.
     */
    private val peers = ConcurrentHashMap<String, PeerData>()

    /**
     * Источники и треки общие для всех зрителей: создаются при первом
     * зрителе и освобождаются после простоя.
     */
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    /**
     * Null when no camera is running: none found, opening failed, or capture was stopped;
     * checkFrameFlow and applyQualityChange both branch on this.
     */
    private var capturer: CameraVideoCapturer? = null
    /** The texture helper the capturer runs on, disposed with it. */
    private var captureHelper: SurfaceTextureHelper? = null

    /**
     * Quality the running capturer was actually opened with, not the requested
     * VideoQuality.current(); it is volatile because the answer callback reads it to set the
     * bitrate.
     */
    @Volatile internal var captureQuality: VideoQuality = VideoQuality.MEDIUM
    /**
     * One thread, so quality switches run one at a time and off the caller's thread.
     */
    private val qualityExecutor = Executors.newSingleThreadExecutor()

    /**
     * Авто-восстановление видео: callback'а «кадры встали» у WebRTC нет,
     * поэтому следим таймером. Если кадров не было дольше [FREEZE_TIMEOUT_MS],
     * переподключаем камеру на ТОМ ЖЕ VideoSource — peer'ы сохраняются.
     */
    private val frameWatchdog = Executors.newSingleThreadScheduledExecutor()
    /**
     * Non-null while the watchdog is scheduled; startFrameWatchdog checks it to avoid scheduling
     * twice, and stopCaptureIfIdle clears it.
     */
    private var watchdogFuture: ScheduledFuture<*>? = null
    /**
     * Restarts made since frames last flowed; only touched under this object's lock.
     */
    private var frameRestarts = 0

    /** Обработчик кадров текущего захвата (ночное зрение, движение, поворот). */
    private var nightVisionProcessor: NightVisionProcessor? = null

    /** Монитор ориентации переживает остановку захвата и переиспользуется. */
    private var orientationMonitor: StationOrientationMonitor? = null

    /** Куда сообщать о смене «двигается/тихо». */
    @Volatile
    var motionSink: ((Boolean) -> Unit)? = null

    /** Куда сообщать о технических событиях ночного зрения. */
    @Volatile
    var noticeSink: ((String) -> Unit)? = null

    /**
     * Runs for every offer but builds the pipeline once: while videoTrack exists it only cancels a
     * pending idle stop. The lock makes concurrent offers share one pipeline.
     */
    @Synchronized
    private fun ensureCapture() {
        // A viewer arriving within IDLE_TIMEOUT_MS after the last one left cancels the scheduled
        // stop, so the camera is not released under them.
        idleFuture?.cancel(false)
        idleFuture = null
        if (videoTrack != null) return

        DebugLog.i("webrtc", "запуск захвата камеры и микрофона")
        // A microphone failure is not fatal: audioSource stays null, no audio track is made and
        // peers get video only.
        audioSource = runCatching { factory.createAudioSource(MediaConstraints()) }
            .onFailure { DebugLog.e("webrtc", "микрофон не создан", it) }
            .getOrNull()
        audioSource?.let { audioTrack = factory.createAudioTrack("a0", it) }

        // Read once and used for openCamera, captureQuality and the log, so all three agree.
        val quality = VideoQuality.current()

        // Кадры всегда идут через NightVisionProcessor.
        videoSource = factory.createVideoSource(/* isScreencast= */ false)
        val processor = NightVisionProcessor(context)
        videoSource!!.setVideoProcessor(processor)
        processor.onStarvation = { active ->
            DebugLog.i(
                "night",
                if (active) "усиление не успевает — зритель предупреждён"
                else "усиление снова справляется",
            )
            noticeSink?.invoke(if (active) "night_pool" else "night_pool_ok")
        }
        processor.onMotion = { moving -> motionSink?.invoke(moving) }
        // The monitor is kept across capture stops; stopCaptureIfIdle only stops it, so it is
        // started again here.
        val orientation = orientationMonitor ?: StationOrientationMonitor(context).also {
            orientationMonitor = it
        }
        // Поворот кадра берём от монитора ориентации станции.
        orientation.start()
        processor.rotationOverride = orientation::rotationFor
        // Must be set before openCamera, which reads this field to attach the new capture helper
        // to the processor.
        nightVisionProcessor = processor

        // Null when there is no usable camera; the video track is still created on the source, and
        // the watchdog then skips its checks because capturer is null.
        capturer = openCamera(quality, videoSource!!)
        captureQuality = quality

        videoTrack = factory.createVideoTrack("v0", videoSource)
        DebugLog.i(
            "webrtc",
            "захват запущен: ${quality.width}x${quality.height}@${quality.fps} " +
                "(${quality.videoBps / 1000} кбит/с), аудио=${audioTrack != null}, видео=${capturer != null}",
        )
        startFrameWatchdog()
    }

    /**
     * Открывает заднюю (или первую доступную) камеру и заводит её кадры в [source].
     */
    private fun openCamera(quality: VideoQuality, source: VideoSource): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        // Back-facing camera first, else the first listed; a device with only a front camera still
        // gets video.
        val camera = enumerator.deviceNames.firstOrNull { enumerator.isBackFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
        if (camera == null) {
            DebugLog.e("webrtc", "камер не найдено — видео не будет")
            return null
        }
        val newCapturer = runCatching { enumerator.createCapturer(camera, null) }
            .onFailure { DebugLog.e("webrtc", "capturer '$camera' не создан", it) }
            .getOrNull() ?: return null

        // A unique name per helper, since during a restart the new helper is created while the old
        // one still exists.
        val helper = SurfaceTextureHelper.create(
            "obvolio-capture-${System.nanoTime()}", egl.eglBaseContext,
        )
        nightVisionProcessor?.attachHelper(helper)
        // The old helper (a camera restart) goes once the processor has let go of it.
        captureHelper?.dispose()
        captureHelper = helper
        // Camera frames enter through source.capturerObserver, so they reach the VideoSource and
        // its processor.
        newCapturer.initialize(helper, context, source.capturerObserver)
        newCapturer.startCapture(quality.width, quality.height, quality.fps)
        return newCapturer
    }

    override fun onOffer(sessionId: String, sdp: String, send: (SignalMessage) -> Unit) {
        // При любой ошибке закрываем сессию и отвечаем зрителю busy.
        try {
            handleOffer(sessionId, sdp, send)
        } catch (e: Throwable) {
            DebugLog.e("webrtc", "offer от $sessionId не обработан", e)
            closePeer(sessionId)
            // Sending busy may itself throw; runCatching keeps that from escaping the error
            // handler.
            runCatching { send(SignalMessage.HelloErr("busy")) }
        }
    }

    private fun handleOffer(sessionId: String, sdp: String, send: (SignalMessage) -> Unit) {
        // Capture starts first so the shared tracks exist when the new peer adds them.
        ensureCapture()

        // A repeated offer for a known session reuses its peer without adding the tracks again;
        // only a new session id builds a PeerConnection.
        val data = peers.getOrPut(sessionId) {
            DebugLog.i("webrtc", "создаём PeerConnection для $sessionId")
            val pc = createPeer(sessionId, send)

            // Both tracks share one stream id, so the viewer receives them as one stream.
            val streamIds = listOf("obvolio")
            audioTrack?.let {
                pc.addTrack(it, streamIds)
                DebugLog.i("webrtc", "audio track добавлен в PC $sessionId")
            } ?: DebugLog.w("webrtc", "audio track отсутствует (микрофон не захвачен)")
            videoTrack?.let {
                pc.addTrack(it, streamIds)
                DebugLog.i("webrtc", "video track добавлен в PC $sessionId")
            } ?: DebugLog.w("webrtc", "video track отсутствует (камера не захвачена)")
            PeerData(pc)
        }

        data.pc.setRemoteDescription(
            object : SdpObserver by NoopSdp {
                override fun onSetSuccess() {
                    // The flag is set first, so onIce adds new candidates directly. Buffered ones
                    // are taken and the buffer emptied in one step, then replayed.
                    data.remoteSet.set(true)
                    synchronized(data.pendingIce) { data.pendingIce.toList().also { data.pendingIce.clear() } }.forEach {
                        DebugLog.d("webrtc", "применяем буферизованный ice для $sessionId")
                        data.pc.addIceCandidate(it)
                    }
                }
                override fun onSetFailure(error: String?) {
                    DebugLog.e("webrtc", "setRemoteDescription(offer) не удался для $sessionId: $error")
                }
            },
            SessionDescription(SessionDescription.Type.OFFER, sdp),
        )

        data.pc.createAnswer(
            object : SdpObserver by NoopSdp {
                override fun onCreateSuccess(desc: SessionDescription) {
                    // The local description's outcome is ignored, and the answer is sent without
                    // waiting for it.
                    data.pc.setLocalDescription(NoopSdp, desc)
                    // Битрейт — по качеству, с которым сейчас идёт захват.
                    capBitrate(data.pc, AUDIO_BPS, captureQuality.videoBps)
                    DebugLog.i(
                        "webrtc",
                        "answer готов для $sessionId (${desc.description.length} байт), " +
                            "cvo=${desc.description.contains("urn:3gpp:video-orientation")}",
                    )
                    send(SignalMessage.Answer(desc.description))
                }
                override fun onCreateFailure(error: String?) {
                    DebugLog.e("webrtc", "createAnswer не удался для $sessionId: $error")
                    // The viewer is told busy and the entry removed, so a later offer with the
                    // same id builds a fresh peer.
                    send(SignalMessage.HelloErr("busy"))
                    closePeer(sessionId)
                }
            },
            MediaConstraints(),
        )
    }

    private fun createPeer(sessionId: String, send: (SignalMessage) -> Unit): PeerConnection {
        // No ICE servers are configured, so only host candidates are gathered.
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        return factory.createPeerConnection(
            config,
            object : PeerConnection.Observer {
                override fun onIceCandidate(c: IceCandidate) {
                    // Local candidates are trickled to the viewer as found, through the same send
                    // as the answer.
                    send(SignalMessage.Ice(c.sdp, c.sdpMid, c.sdpMLineIndex))
                }
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                    DebugLog.i("webrtc", "PC $sessionId -> $newState")
                    if (newState == PeerConnection.PeerConnectionState.FAILED ||
                        newState == PeerConnection.PeerConnectionState.CLOSED
                    ) {
                        // closePeer removes the entry before close(), so a CLOSED event raised by
                        // that close finds nothing and does no more.
                        closePeer(sessionId)
                    }
                }
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
                override fun onIceCandidatesRemoved(c: Array<IceCandidate>) = Unit
                override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
                override fun onAddStream(stream: org.webrtc.MediaStream) = Unit
                override fun onRemoveStream(stream: org.webrtc.MediaStream) = Unit
                override fun onDataChannel(dc: org.webrtc.DataChannel) = Unit
                override fun onRenegotiationNeeded() = Unit
            },
        ) ?: throw IllegalStateException("createPeerConnection == null")
    }

    override fun onIce(sessionId: String, candidate: SignalMessage.Ice) {
        DebugLog.d("webrtc", "remote ice от $sessionId: ${candidate.candidate.take(60)}")
        // Candidates for sessions without a peer, before the offer or after close, are dropped.
        val data = peers[sessionId] ?: run {
            DebugLog.w("webrtc", "ice для несуществующей сессии $sessionId")
            return
        }
        val ice = IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate)
        if (data.remoteSet.get()) {
            data.pc.addIceCandidate(ice)
        } else if (!data.queueIce(ice)) {
            DebugLog.w("webrtc", "переполнен ICE-буфер $sessionId — кандидат отброшен")
        }
    }

    /**
     * Pending idle stop; ensureCapture cancels it when a viewer returns.
     */
    private var idleFuture: ScheduledFuture<*>? = null
    private val idleTimer = Executors.newSingleThreadScheduledExecutor()

    override fun onClosed(sessionId: String) {
        DebugLog.i("webrtc", "зритель $sessionId закрыт")
        closePeer(sessionId)
        // Через 30 с без зрителей отпускаем камеру/микрофон.
        if (peers.isEmpty() && videoTrack != null) {
            DebugLog.i("webrtc", "зрителей нет — остановим захват через 30 с")
            idleFuture = idleTimer.schedule(
                {
                    // Rechecks the peers under the lock, so capture stays if a viewer arrived in
                    // the meantime.
                    stopCaptureIfIdle()
                },
                IDLE_TIMEOUT_MS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    override fun onVideoQualityChanged() {
        // Returns at once; the camera restart runs on qualityExecutor.
        qualityExecutor.execute { applyQualityChange() }
    }

    /** Зритель подтвердил движение — сообщаем детектору. */
    override fun onMotionAcknowledged() {
        nightVisionProcessor?.acknowledgeMotion()
    }

    /** Передаёт детектору уровень чувствительности к движению. */
    override fun onMotionLevelChanged(level: Motion.Level) {
        nightVisionProcessor?.setMotionLevel(level)
    }

    private fun applyQualityChange() {
        synchronized(this) {
            val target = VideoQuality.current()
            // Nothing to do when the target matches and a camera is running; if capturer is null
            // after a failed restart, even the same quality tries to reopen the camera.
            if (target == captureQuality && capturer != null) return
            // No source means capture is not running; the next ensureCapture reads
            // VideoQuality.current() itself.
            videoSource ?: return
            restartCameraLocked(target)

            // Новый потолок битрейта — всем живым зрителям.
            peers.values.forEach { capBitrate(it.pc, AUDIO_BPS, target.videoBps) }

            DebugLog.i(
                "webrtc",
                "качество переключено на ${target.width}x${target.height}@${target.fps} " +
                    "(${target.videoBps / 1000} кбит/с), зрителей: ${peers.size}",
            )
        }
    }

    /**
     * Раз в [FREEZE_CHECK_INTERVAL_MS] проверяем, идут ли кадры
     * ([NightVisionProcessor.lastFrameRealtime]). Свежо → сбрасываем счётчик
     * попыток, застыло дольше [FREEZE_TIMEOUT_MS] → перезапускаем камеру, но
     * не больше [MAX_RESTARTS] раз подряд.
     */
    private fun startFrameWatchdog() {
        // Already scheduled by an earlier ensureCapture; it is scheduled again only after
        // stopCaptureIfIdle cancelled it, with the counter reset for the new capture.
        if (watchdogFuture != null) return
        frameRestarts = 0
        // With a fixed delay the next check starts 3 s after the previous one ends, so a slow
        // camera restart cannot stack up checks.
        watchdogFuture = frameWatchdog.scheduleWithFixedDelay(
            ::checkFrameFlow,
            FREEZE_CHECK_INTERVAL_MS,
            FREEZE_CHECK_INTERVAL_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun checkFrameFlow() {
        // Берём локальную копию детектора: если захват пересоздали,
        // внутри synchronized-секции убедимся, что это тот же объект.
        val processor = nightVisionProcessor ?: return
        synchronized(this) {
            // Returns if capture stopped or was rebuilt since the processor was read, so a stale
            // run never restarts a camera it does not own.
            if (capturer == null || nightVisionProcessor !== processor) return
            // Example: last frame at 10 000 ms, check at 16 000 ms, idle 6 000 > 5 000, so the
            // camera restarts; with 3 s checks a freeze is caught in about 5 to 8 s.
            val idleMs = SystemClock.elapsedRealtime() - processor.lastFrameRealtime
            if (idleMs <= FREEZE_TIMEOUT_MS) {
                frameRestarts = 0
                return
            }
            // With MAX_RESTARTS = 3: the fourth freeze finds 3, logs once and sets 4; later
            // freezes find 4, which is not equal to 3, and stay silent until frames flow and reset
            // the counter.
            if (frameRestarts >= MAX_RESTARTS) {
                // Уже сдались — один раз заявили, дальше молчим.
                if (frameRestarts == MAX_RESTARTS) {
                    frameRestarts = MAX_RESTARTS + 1
                    DebugLog.e(
                        "webrtc",
                        "кадры не идут после $MAX_RESTARTS перезапусков камеры — дальше только переподключение зрителя",
                    )
                }
                return
            }
            frameRestarts++
            DebugLog.e(
                "webrtc",
                "кадры не идут ${idleMs / 1000} с — перезапускаем камеру ($frameRestarts/$MAX_RESTARTS)",
            )
            // Same quality as before; if the reopen fails, capturer stays null and later checks
            // return early, so retries stop until a quality change or new capture.
            restartCameraLocked(captureQuality)
        }
    }

    /**
     * Вызывается под [synchronized]. Останавливает текущий capturer и поднимает
     * новый на том же [videoSource]. peer'ы не трогаем — видео-трек остаётся
     * зарегистрированным, WebRTC просто начнёт получать кадры с нового capturer'а.
     */
    private fun restartCameraLocked(quality: VideoQuality) {
        // Without a source there is nothing to feed, so no camera is opened.
        val src = videoSource ?: return
        // stopCapture may throw; it is ignored so dispose and the reopen still run.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        capturer = null
        // openCamera disposes the old helper only after the processor has moved to the new one.
        val newCapturer = openCamera(quality, src)
        if (newCapturer != null) {
            capturer = newCapturer
            captureQuality = quality
        } else {
            DebugLog.e("webrtc", "перезапуск камеры не удался")
        }
    }

    /**
     * Ставит потолок битрейта первой кодировке каждого отправителя:
     * видео — [videoBps], остальное — [audioBps].
     */
    internal fun capBitrate(pc: PeerConnection, audioBps: Int, videoBps: Int) {
        pc.senders.forEach { sender ->
            val track = sender.track() ?: return@forEach
            val kind = track.kind() ?: return@forEach
            // Example: video senders get captureQuality.videoBps, any other kind gets AUDIO_BPS,
            // 64 000 bit/s; only encodings[0] is capped.
            val limit = if (kind == "video") videoBps else audioBps
            val params = sender.parameters
            if (params.encodings.isNotEmpty()) {
                params.encodings[0].maxBitrateBps = limit
                // A failed setParameters is ignored and the sender keeps its previous limit.
                runCatching { sender.setParameters(params) }
            }
        }
    }

    private fun closePeer(sessionId: String) {
        // Removing first makes repeat calls harmless: only the call that got the entry closes it.
        peers.remove(sessionId)?.also {
            DebugLog.i("webrtc", "закрываем PeerConnection $sessionId")
            it.pc.close()
        }
    }

    @Synchronized
    private fun stopCaptureIfIdle() {
        // Checked again under the lock, since a viewer may have joined after the stop was
        // scheduled.
        if (peers.isNotEmpty()) return
        watchdogFuture?.cancel(false)
        watchdogFuture = null
        DebugLog.i("webrtc", "остановка захвата (простой)")
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        capturer = null
        captureHelper?.dispose()
        captureHelper = null
        // Tracks are released before the sources they were made from.
        videoTrack?.dispose()
        videoTrack = null
        audioTrack?.dispose()
        audioTrack = null
        videoSource?.dispose()
        videoSource = null
        // Cleared so a stale watchdog run fails its identity check and openCamera has no old
        // processor to attach to.
        nightVisionProcessor = null
        audioSource?.dispose()
        audioSource = null
        // Stopped but kept; the next ensureCapture restarts the same monitor.
        orientationMonitor?.stop()
    }

    fun dispose() {
        idleFuture?.cancel(false)
        // Timers go first so no idle stop, watchdog restart or quality switch can run during
        // teardown.
        idleTimer.shutdownNow()
        watchdogFuture?.cancel(false)
        frameWatchdog.shutdownNow()
        qualityExecutor.shutdownNow()
        // Peers are closed directly, then the map is cleared in one step.
        peers.values.forEach { it.pc.close() }
        peers.clear()
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        captureHelper?.dispose()
        videoTrack?.dispose()
        audioTrack?.dispose()
        videoSource?.dispose()
        audioSource?.dispose()
        videoSource = null
        nightVisionProcessor = null
        orientationMonitor?.stop()
        orientationMonitor = null
        // The factory goes before egl, whose context its encoders and decoders use.
        factory.dispose()
        egl.release()
    }

    private companion object {
        /**
         * Audio bitrate cap in bit/s (64 kbit/s) and the delay before an unused camera is released
         * (30 s).
         */
        const val AUDIO_BPS = 64_000
        const val IDLE_TIMEOUT_MS = 30_000L

        /** Предел буфера ICE-кандидатов до setRemoteDescription. */
        const val MAX_PENDING_ICE = 100

        /** Как часто проверяем поток кадров. */
        const val FREEZE_CHECK_INTERVAL_MS = 3_000L

        /** Сколько кадры могут стоять, прежде чем считать камеру зависшей. */
        const val FREEZE_TIMEOUT_MS = 5_000L

        /** Сколько подряд перезапусков камеры пробуем, прежде чем сдаться. */
        const val MAX_RESTARTS = 3
    }
}
