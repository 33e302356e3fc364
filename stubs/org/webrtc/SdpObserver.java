// Stand-in for Android's org.webrtc.SdpObserver on the JVM: PeerConnection hands webrtc-java's
// create/set description results on to it. Written in Java on purpose: the app's Kotlin observers
// declare these parameters both nullable and non-null, which only a Java interface admits.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
