/*
 * A single WebRTC SDP observer that ignores every create and set result, including failures and
 * their error strings.
 */
package dev.obvolio.station.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal object NoopSdp : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
