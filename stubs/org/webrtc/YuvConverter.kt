// Stand-in for Android's org.webrtc.YuvConverter on the JVM: a holder for TextureBufferImpl, since
// there is no GL to read a texture back with.
package org.webrtc

class YuvConverter {
    fun release() {}
}
