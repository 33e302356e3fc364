/*
 * Callbacks from the station's signaling into WebRTC: offer, ICE and close events for each
 * session, plus changes to quality and motion settings. onOffer also receives a function for
 * sending replies.
 */
package dev.obvolio.station

import dev.obvolio.protocol.SignalMessage
import dev.obvolio.station.webrtc.Motion

/** Что сигналинг станции передаёт вебке. */
interface WebrtcBridge {
    fun onOffer(sessionId: String, sdp: String, send: (SignalMessage) -> Unit)
    fun onIce(sessionId: String, candidate: SignalMessage.Ice)
    fun onClosed(sessionId: String)
    fun onVideoQualityChanged()
    fun onMotionAcknowledged()
    fun onMotionLevelChanged(level: Motion.Level)
}
