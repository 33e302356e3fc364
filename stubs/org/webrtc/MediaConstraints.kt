// Stand-in for Android's org.webrtc.MediaConstraints on the JVM: the app passes only empty
// constraints, which webrtc-java expresses as default RTCOfferOptions/RTCAnswerOptions/AudioOptions.
package org.webrtc

class MediaConstraints
