/*
 * Builds real org.webrtc objects under Robolectric to check two rules. WebRtcServer.capBitrate
 * sets a per-kind bitrate cap on each sender, and NightVisionProcessor passes frames on with the
 * rotation, size and drop flag it is given.
 */
package dev.obvolio.station.webrtc

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.HeapI420Buffer
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor

@RunWith(RobolectricTestRunner::class)
class WebRtcRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bitrateCapsFollowTheTrackKind() {
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val video = factory.createVideoTrack("v", factory.createVideoSource(false))
        val audio = factory.createAudioTrack("a", factory.createAudioSource(MediaConstraints()))
        val pc = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN },
            java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnection.Observer::class.java)) { _, _, _ -> null }
                as PeerConnection.Observer,
        )!!
        pc.addTrack(video, listOf("s"))
        pc.addTrack(audio, listOf("s"))
        WebRtcServer(context).capBitrate(pc, 64_000, VideoQuality.LOW.videoBps)
        // Maps each sender's track kind to the cap on its first encoding; the !! fails if a sender
        // has no track.
        val caps = pc.senders.associate { it.track()!!.kind() to it.parameters.encodings[0].maxBitrateBps }
        assertEquals(mapOf("video" to 800_000, "audio" to 64_000), caps)
        pc.close()
    }

    @Test
    fun processorForwardsCameraFramesWithTheBodyRotation() {
        val processor = NightVisionProcessor(context)
        val out = mutableListOf<VideoFrame>()
        processor.setSink { out += it }
        val frame = VideoFrame(HeapI420Buffer(64, 48), 90, 1L)
        val whole = VideoProcessor.FrameAdaptationParameters(0, 0, 64, 48, 64, 48, 1L, false)
        processor.onFrameCaptured(frame, whole)
        // From here on, the 90 camera rotation becomes 90 plus LEFT_90, which is 180.
        processor.rotationOverride = { StreamRotation.final(it, OrientationQuadrant.LEFT_90) }
        processor.onFrameCaptured(frame, whole)
        // The scale size is 32x24 instead of 64x48, so the forwarded buffer is 32 wide.
        processor.onFrameCaptured(frame, VideoProcessor.FrameAdaptationParameters(0, 0, 64, 48, 32, 24, 2L, false))
        // drop is true, so this frame is not forwarded and out holds three frames.
        processor.onFrameCaptured(frame, VideoProcessor.FrameAdaptationParameters(0, 0, 64, 48, 64, 48, 3L, true))
        assertEquals(listOf(90, 180, 180), out.map { it.rotation })
        assertEquals(listOf(64, 64, 32), out.map { it.buffer.width })
    }
}
