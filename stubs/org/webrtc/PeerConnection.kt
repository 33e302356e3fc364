// Stand-in for Android's org.webrtc.PeerConnection, handed on to webrtc-java's RTCPeerConnection
// (always unified plan). Remote candidates added before the remote description is set are kept
// until it is, since webrtc-java drops them; with `obvolio.lanHost` set, candidates both ways are
// filtered and rewritten (see WebRtcJava).
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration as NativeConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpReceiver
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.video.CustomVideoSource

class PeerConnection private constructor(private val factory: dev.onvoid.webrtc.PeerConnectionFactory) {
    private lateinit var native: RTCPeerConnection
    private val lock = Any()
    private var remoteSet = false
    private val pendingIce = ArrayList<IceCandidate>()
    /** One wrapper per native track ("kind:id"), so the same track is the same object each time. */
    private val tracks = HashMap<String, MediaStreamTrack>()

    enum class SdpSemantics { UNIFIED_PLAN }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    /** Same order as webrtc-java's RTCSignalingState. */
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    /**
     * No builder exists here, so no ICE server can be made, unlike Android, whose
     * IceServer.builder creates them.
     */
    class IceServer private constructor()

    /**
     * The ICE server list is ignored, unlike Android, which hands it to the connection; here
     * createPeerConnection builds its own fresh webrtc-java configuration.
     */
    @Suppress("UNUSED_PARAMETER")
    class RTCConfiguration(iceServers: List<IceServer>) {
        @JvmField
        var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    /**
     * The constraints are ignored and default offer options are used, whereas Android applies the
     * constraints to the offer; createAnswer below does the same with answer options.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        native.createOffer(RTCOfferOptions(), createObserver(observer))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        native.createAnswer(RTCAnswerOptions(), createObserver(observer))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) =
        native.setLocalDescription(sdp.toNative(), setObserver(observer, remote = false))

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) =
        native.setRemoteDescription(sdp.toNative(), setObserver(observer, remote = true))

    val remoteDescription: SessionDescription?
        get() = native.remoteDescription?.let { SessionDescription.from(it) }

    /**
     * Always returns true, even for a candidate that is queued or dropped, whereas Android returns
     * whether the native connection accepted it.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val sdp = WebRtcJava.candidateSdp(candidate.sdp) ?: return true
        val ice = IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, sdp)
        synchronized(lock) {
            if (!remoteSet) {
                pendingIce += ice
                return true
            }
        }
        native.addIceCandidate(ice.toNative())
        return true
    }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        synchronized(tracks) { tracks["${track.kind()}:${track.id()}"] = track }
        return RtpSender(native.addTrack(track.native, streamIds), this)
    }

    /** webrtc-java needs a track even to receive, so a throwaway local one is given. */
    fun addTransceiver(mediaType: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        val id = "recv-${System.nanoTime()}"
        val track = when (mediaType) {
            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO -> factory.createAudioTrack(id, factory.createAudioSource(AudioOptions()))
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO -> factory.createVideoTrack(id, CustomVideoSource())
        }
        val nativeInit = RTCRtpTransceiverInit().apply {
            direction = RTCRtpTransceiverDirection.valueOf(init.direction.name)
            streamIds = emptyList()
            sendEncodings = emptyList()
        }
        return RtpTransceiver(native.addTransceiver(track, nativeInit), this)
    }

    val senders: List<RtpSender>
        get() = native.senders.map { RtpSender(it, this) }

    fun getStats(callback: RTCStatsCollectorCallback) =
        native.getStats { report -> callback.onStatsDelivered(RTCStatsReport(report)) }

    fun connectionState(): PeerConnectionState = PeerConnectionState.valueOf(native.connectionState.name)

    private val closed = java.util.concurrent.atomic.AtomicBoolean()

    /** Android's close() may come again (from another thread too); webrtc-java's frees its handles once. */
    fun close() {
        if (closed.compareAndSet(false, true)) native.close()
    }

    /** Android's dispose() closes and frees the connection; webrtc-java's close() is all it has. */
    fun dispose() = close()

    internal fun wrapTrack(track: dev.onvoid.webrtc.media.MediaStreamTrack?): MediaStreamTrack? {
        track ?: return null
        return synchronized(tracks) {
            tracks.getOrPut("${track.kind}:${track.id}") {
                when (track) {
                    is dev.onvoid.webrtc.media.video.VideoTrack -> VideoTrack(track)
                    is dev.onvoid.webrtc.media.audio.AudioTrack -> AudioTrack(track)
                    else -> return null
                }
            }
        }
    }

    private fun createObserver(observer: SdpObserver) = object : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) = observer.onCreateSuccess(SessionDescription.from(description))
        override fun onFailure(error: String?) = observer.onCreateFailure(error)
    }

    private fun setObserver(observer: SdpObserver, remote: Boolean) = object : SetSessionDescriptionObserver {
        override fun onSuccess() {
            if (remote) {
                val queued = synchronized(lock) {
                    remoteSet = true
                    pendingIce.toList().also { pendingIce.clear() }
                }
                queued.forEach { native.addIceCandidate(it.toNative()) }
            }
            observer.onSetSuccess()
        }

        override fun onFailure(error: String?) = observer.onSetFailure(error)
    }

    private inner class ObserverAdapter(private val observer: Observer) : PeerConnectionObserver {
        override fun onSignalingChange(state: RTCSignalingState) =
            observer.onSignalingChange(SignalingState.entries[state.ordinal])

        override fun onConnectionChange(state: RTCPeerConnectionState) =
            observer.onConnectionChange(PeerConnectionState.valueOf(state.name))

        override fun onIceConnectionChange(state: RTCIceConnectionState) =
            observer.onIceConnectionChange(IceConnectionState.valueOf(state.name))

        override fun onIceConnectionReceivingChange(receiving: Boolean) = observer.onIceConnectionReceivingChange(receiving)

        override fun onIceGatheringChange(state: RTCIceGatheringState) =
            observer.onIceGatheringChange(IceGatheringState.valueOf(state.name))

        override fun onIceCandidate(candidate: RTCIceCandidate) {
            val sdp = WebRtcJava.candidateSdp(candidate.sdp) ?: return
            observer.onIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, sdp))
        }

        override fun onIceCandidatesRemoved(candidates: Array<RTCIceCandidate>) =
            observer.onIceCandidatesRemoved(candidates.map { IceCandidate.from(it) }.toTypedArray())

        override fun onAddStream(stream: dev.onvoid.webrtc.media.MediaStream) = observer.onAddStream(MediaStream(stream))

        override fun onRemoveStream(stream: dev.onvoid.webrtc.media.MediaStream) = observer.onRemoveStream(MediaStream(stream))

        override fun onDataChannel(dataChannel: RTCDataChannel) = observer.onDataChannel(DataChannel(dataChannel))

        override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()

        override fun onAddTrack(receiver: RTCRtpReceiver, mediaStreams: Array<dev.onvoid.webrtc.media.MediaStream>) =
            observer.onAddTrack(RtpReceiver(receiver, this@PeerConnection), mediaStreams.map { MediaStream(it) }.toTypedArray())

        override fun onTrack(transceiver: RTCRtpTransceiver) =
            observer.onTrack(RtpTransceiver(transceiver, this@PeerConnection))
    }

    internal companion object {
        fun create(factory: dev.onvoid.webrtc.PeerConnectionFactory, config: NativeConfiguration, observer: Observer): PeerConnection? {
            val pc = PeerConnection(factory)
            pc.native = factory.createPeerConnection(config, pc.ObserverAdapter(observer)) ?: return null
            return pc
        }
    }
}
