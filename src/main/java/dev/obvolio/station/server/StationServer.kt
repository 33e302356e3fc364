/*
 * Runs a TLS Netty server that serves an HTML page on the root path and a WebSocket signalling
 * endpoint where every connection must open with a hello carrying the current token. handleSocket
 * checks that token, asks the Listener whether to admit the viewer, then reads frames and
 * dispatches decoded messages to Listener callbacks until bye or disconnect. Each viewer's
 * outgoing messages pass through an unbounded channel drained by one writer coroutine, so sending
 * never suspends the caller. Admitted sessions live in a concurrent map shared by broadcast, kick,
 * kickAll and stop; a session leaves it before its queue is flushed and onClosed runs.
 */
package dev.obvolio.station.server

import dev.obvolio.protocol.SignalCodec
import dev.obvolio.protocol.SignalMessage
import dev.obvolio.station.debug.DebugLog
import io.ktor.http.ContentType
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.EngineSSLConnectorBuilder
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

/**
 * HTTPS+WebSocket сервер станции: отдаёт веб-клиент на `/`, принимает
 * зрителей на `/ws`, проверяет hello и токен и передаёт сигнальные
 * сообщения наверх через [Listener].
 */
class StationServer(
    keyStore: KeyStore,
    password: CharArray,
    private val port: Int = 8443,
    private val stationName: String,
    private val videoEnabled: () -> Boolean,
    private val token: () -> String,
    private val lang: () -> String,
    private val listener: Listener,
) {
    /**
     * Every callback runs inside the handleSocket coroutine of that connection, so a slow callback
     * delays reading that viewer's next frames.
     */
    interface Listener {
        /** Решает, пускать ли зрителя. При [HelloResult.OK] сервер отвечает hello_ok и добавляет сессию в пул. */
        fun onHello(session: Session, hello: SignalMessage.Hello): HelloResult
        /**
         * Called once per offer frame after admission; only the SDP text is passed on.
         */
        fun onOffer(session: Session, sdp: String)
        fun onIce(session: Session, candidate: SignalMessage.Ice)
        /** Сессия вышла из цикла чтения; вызывается после досылки очереди, до закрытия сессии. */
        fun onClosed(session: Session)
        /** Зритель прислал `setting` (качество, ночной режим). */
        fun onSetting(session: Session, setting: SignalMessage.Setting) = Unit
        /** Зритель попросил остановить станцию. */
        fun onStopRequested() = Unit
    }

    /**
     * BAD_TOKEN from onHello is answered with hello_err bad_token even though the shared token
     * matched; BUSY closes with TRY_AGAIN_LATER instead of VIOLATED_POLICY.
     */
    enum class HelloResult { OK, BUSY, BAD_TOKEN }

    /** Открытый зритель: id, отправка и закрытие. */
    interface Session {
        val id: String
        fun send(message: SignalMessage)
        fun close()
    }

    /**
     * SupervisorJob keeps one failed child, such as a kick or a writer, from cancelling the scope
     * and every other session's writer.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only admitted sessions: an entry appears after hello_ok is queued and is removed when
     * the read loop ends.
     */
    private val sessions = ConcurrentHashMap<String, SessionImpl>()
    private val nextId = AtomicInteger(0)

    /**
     * Single HTTPS connector; each password lambda returns a fresh copy, so the caller's array
     * itself is never handed to the engine.
     */
    private val engine: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration> =
        embeddedServer(Netty, applicationEnvironment { }, configure = {
            connectors.add(
                EngineSSLConnectorBuilder(
                    keyStore = keyStore,
                    keyAlias = CertAlias,
                    keyStorePassword = { password.copyOf() },
                    privateKeyPassword = { password.copyOf() },
                ).apply { port = this@StationServer.port },
            )
        }) {
            install(WebSockets) {
                // A ping goes out every 20 s, the socket is dropped after 60 s without a reply,
                // and frames may be up to 1,048,576 bytes.
                pingPeriodMillis = 20_000
                timeoutMillis = 60_000
                maxFrameSize = 1024 * 1024
            }
            routing {
                webSocket("/ws") { handleSocket(this) }
                get("/") { call.respondText(WebClientPage.page(lang()), ContentType.Text.Html) }
            }
        }

    /** Поднимает сервер, возвращает реально занятый порт. */
    fun start(): Int {
        // wait = false returns at once; resolvedConnectors suspends until the socket is bound, so
        // with port 0 the OS-chosen port is what gets returned.
        engine.start(wait = false)
        val actual = runBlocking {
            engine.engine.resolvedConnectors().first().port
        }
        DebugLog.i("server", "HTTPS+WS сервер запущен на порту $actual")
        return actual
    }

    fun stop() {
        DebugLog.i("server", "остановка сервера, открытых сессий: ${sessions.size}")
        // Закрываем очереди: писатели досылают уже поставленное.
        sessions.values.forEach { it.close() }
        // Queues were closed first so writers can drain during the 500 ms grace period; the engine
        // is forced down after 2000 ms.
        engine.stop(gracePeriodMillis = 500, timeoutMillis = 2000)
    }

    /** Закрывает сессию с кодом `replaced`, когда то же устройство подключилось заново. */
    fun kick(sessionId: String) {
        // An unknown or already removed id is silently ignored.
        val victim = sessions[sessionId] ?: return
        DebugLog.i("server", "сессия $sessionId выгнана повторным подключением того же устройства")
        // errorAndClose suspends while the writer drains, so it runs in the scope to keep kick
        // non-blocking.
        scope.launch { victim.errorAndClose("replaced") }
    }

    /** Закрывает все открытые сессии с кодом `replaced` (ротация токена). */
    fun kickAll() {
        // Iteration over the concurrent map is weakly consistent: a session admitted during the
        // loop may or may not be kicked.
        sessions.values.forEach {
            DebugLog.i("server", "сессия ${it.id} закрыта: ротация токена")
            scope.launch { it.errorAndClose("replaced") }
        }
    }

    fun broadcast(message: SignalMessage) {
        // send only enqueues, so one slow viewer does not hold back the others.
        sessions.values.forEach { it.send(message) }
    }

    private suspend fun handleSocket(ws: DefaultWebSocketServerSession) {
        // Created before hello so failures can be logged with an id; its held buffer starts
        // non-null.
        val session = SessionImpl(ws)
        DebugLog.d("server", "ws открыто, session=${session.id}")
        // Первым фреймом ждём hello, не дольше 10 секунд.
        val hello = try {
            // A timeout or a socket closed before any frame throws here and is caught below,
            // ending the handler.
            val first = withTimeout(10_000) { ws.incoming.receive() }
            // A binary frame and a decoded message that is not a hello both give null.
            val hello = (first as? Frame.Text)?.let { SignalCodec.decode(it.readText()) as? SignalMessage.Hello }
            if (hello == null) {
                ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "expected hello"))
                return
            }
            hello
        } catch (e: Exception) {
            DebugLog.w("server", "рукопожатие не удалось, session=${session.id}", e)
            return
        }
        DebugLog.i("server", "hello: client=${hello.client.take(20)} name=\"${hello.name.take(40)}\" session=${session.id}")
        // Токен сверяем до слота, за постоянное время.
        val knownToken = MessageDigest.isEqual(hello.token.toByteArray(), token().toByteArray())
        if (!knownToken) {
            DebugLog.w("server", "bad_token: отклонён session=${session.id}")
            // Rejected here, the session never reaches onHello or the map.
            session.errorAndClose("bad_token")
            return
        }
        when (listener.onHello(session, hello)) {
            HelloResult.BAD_TOKEN -> {
                session.errorAndClose("bad_token")
                return
            }
            HelloResult.BUSY -> {
                DebugLog.w("server", "busy: зритель отклонён (мест нет), session=${session.id}")
                session.errorAndClose("busy", CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "busy"))
                return
            }
            HelloResult.OK -> {
                // hello_ok is queued before the session joins the pool, so no broadcast can reach
                // the viewer ahead of it; what onHello sent follows it.
                session.admit(SignalMessage.HelloOk(station = stationName, video = if (videoEnabled()) "on" else "off"))
                // From this point broadcast and kick can reach the session.
                sessions[session.id] = session
                DebugLog.i("server", "зритель принят: ${session.id} (всего ${sessions.size})")
            }
        }
        try {
            for (frame in ws.incoming) {
                val text = frame as? Frame.Text ?: continue // ping/pong ведёт движок
                val msg = try {
                    SignalCodec.decode(text.readText())
                } catch (e: Exception) {
                    DebugLog.w("server", "неразборчивое сообщение от ${session.id}", e)
                    continue
                }
                when (msg) {
                    is SignalMessage.Ping -> session.send(SignalMessage.Pong)
                    is SignalMessage.Offer -> {
                        DebugLog.i("server", "offer от ${session.id} (${msg.sdp.length} байт sdp)")
                        listener.onOffer(session, msg.sdp)
                    }
                    is SignalMessage.Ice -> listener.onIce(session, msg)
                    is SignalMessage.Setting -> {
                        DebugLog.i("server", "setting от ${session.id}: q=${msg.quality} night=${msg.nightVision}")
                        listener.onSetting(session, msg)
                    }
                    is SignalMessage.StopStation -> {
                        DebugLog.i("server", "stop_station от ${session.id}")
                        listener.onStopRequested()
                    }
                    is SignalMessage.Bye -> {
                        DebugLog.i("server", "bye от ${session.id}")
                        // break leaves the loop and runs the same finally block as a client
                        // disconnect.
                        break
                    }
                    is SignalMessage.Hello,
                    is SignalMessage.Answer,
                    is SignalMessage.Notice,
                    is SignalMessage.Alert,
                    is SignalMessage.Battery,
                    is SignalMessage.HelloOk,
                    is SignalMessage.HelloErr,
                    is SignalMessage.Pong,
                    is SignalMessage.Viewers,
                    -> Unit
                }
            }
        } finally {
            // Removed first so broadcasts stop queueing into a queue that is about to close.
            sessions.remove(session.id)
            DebugLog.i("server", "сессия закрыта: ${session.id} (осталось ${sessions.size})")
            // Досылаем очередь до [Listener.onClosed].
            session.flush()
            listener.onClosed(session)
            // The queue is already closed by flush; closing a closed channel again has no effect.
            session.close()
        }
    }

    /** Сессия зрителя: исходящие фреймы идут через очередь и отдельную корутину-писатель. */
    private inner class SessionImpl(private val ws: DefaultWebSocketServerSession) : Session {
        /**
         * A process-wide counter plus eight characters of a random UUID, e.g. viewer-3- followed
         * by those eight characters.
         */
        override val id: String = "viewer-${nextId.incrementAndGet()}-${UUID.randomUUID().toString().take(8)}"
        /**
         * Unlimited, so trySend only fails after close; its result is not checked, so such
         * messages are dropped.
         */
        internal val outbox = Channel<Frame.Text>(Channel.UNLIMITED)

        /**
         * Started lazily on the first message that reaches the queue; stays null for a session
         * that never sends.
         */
        private var writer: Job? = null
        /**
         * Guards both held and writer.
         */
        private val writerLock = Any()

        /** Until hello_ok is queued, what the listener sends waits here. */
        private var held: MutableList<SignalMessage>? = mutableListOf()

        fun admit(helloOk: SignalMessage) {
            // Taking the list and nulling it under the lock makes every later send go straight to
            // the queue; hello_ok is queued before the early messages, in their original order.
            val early = synchronized(writerLock) { held.also { held = null } }
            send(helloOk)
            early?.forEach(::send)
        }

        override fun send(message: SignalMessage) {
            // While held exists, the message is buffered and the return leaves send entirely.
            synchronized(writerLock) { held?.let { it += message; return } }
            outbox.trySend(Frame.Text(SignalCodec.encode(message)))
            synchronized(writerLock) {
                // At most one writer per session, and none is started for a queue that is already
                // closed.
                if (writer == null && !outbox.isClosedForSend) writer = scope.launch {
                    try {
                        // The loop ends once the channel is closed and drained, which is what
                        // flush waits for.
                        for (frame in outbox) ws.send(frame)
                    } catch (e: Exception) {
                        DebugLog.w("server", "писатель сессии упал", e)
                    }
                }
            }
        }

        /** Шлёт hello_err с кодом, досылает очередь и закрывает сокет. */
        suspend fun errorAndClose(code: String, reason: CloseReason = CloseReason(CloseReason.Codes.VIOLATED_POLICY, code)) {
            // Drops buffered messages so hello_err goes directly to the queue instead of being
            // held.
            synchronized(writerLock) { held = null }
            send(SignalMessage.HelloErr(code))
            flush()
            // Closing after flush lets the hello_err frame leave before the close frame.
            ws.close(reason)
        }

        /** Закрывает очередь и ждёт, пока писатель её дошлёт. */
        suspend fun flush() {
            outbox.close()
            // With no writer started there is nothing to wait for and this returns at once.
            writer?.join()
        }

        override fun close() {
            // Через очередь, а не `ws.close` напрямую: писатель успевает дослать уже поставленное.
            outbox.close()
        }
    }

    /**
     * Must match the alias of the key entry in the key store passed to the constructor.
     */
    private companion object { const val CertAlias = "obvolio" }
}
