/*
 * Brightens camera frames on the GPU and samples them for motion before they reach a video sink.
 * Each texture frame is drawn from its OES texture into a pooled RGBA framebuffer. At a fixed
 * interval that texture is averaged down to a small grid whose luma feeds a MotionDetector. A
 * gamma shader then renders it into a second framebuffer, whose texture goes on as an RGB frame.
 * Frames that are not textures, and every frame while the GL pipeline is marked broken, are
 * forwarded with only crop, scale and rotation applied. GL objects are built lazily and torn down
 * by resetGl, which attachHelper runs on the previous helper's thread.
 */
package dev.obvolio.station.webrtc

import android.content.Context
import android.graphics.Matrix
import android.opengl.GLES20
import android.os.SystemClock
import dev.obvolio.station.debug.DebugLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import org.webrtc.GlRectDrawer
import org.webrtc.GlShader
import org.webrtc.GlTextureFrameBuffer
import org.webrtc.GlUtil
import org.webrtc.RendererCommon
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.YuvConverter

/**
 * As a VideoProcessor it receives each captured frame with its adaptation parameters and hands its
 * results to whatever sink setSink stored.
 */
class NightVisionProcessor(private val context: Context) : VideoProcessor {

    /**
     * Idle output pairs that are ready for reuse; downstream releases add pairs back here through
     * a post to the helper's handler.
     */
    private val freeTextures = ArrayDeque<OutTex>()
    /**
     * Counts live OutTex pairs, both pooled and those still held downstream; takeOutTex refuses to
     * go past POOL_MAX.
     */
    private var texturesCreated = 0
    private var poolStarved = 0
    private var framesSinceStart = 0
    private var framesSinceMemLog = 0

    private var glHelper: SurfaceTextureHelper? = null
    @Volatile
    private var sink: VideoSink? = null
    private var yuvConverter: YuvConverter? = null
    private var quadPos: FloatBuffer? = null
    private var quadTc: FloatBuffer? = null

    private var brightShader: GlShader? = null
    private var frameDrawer: GlRectDrawer? = null
    /**
     * Once set, frames bypass GL until retryGl succeeds, which is no earlier than
     * glRetryAtRealtime.
     */
    private var glBroken = false
    private var glRetryAtRealtime = 0L

    @Volatile
    var lastFrameRealtime = 0L
        private set

    @Volatile
    private var motionLevel: Motion.Level = Motion.DEFAULT_LEVEL
    @Volatile
    private var motionDetector: MotionDetector? = null
    private var motionFrames = 0
    private var motionDrops = 0
    private var motionSamples = 0
    private var lastMotionDiagRealtime = 0L

    /**
     * Any active motion is cleared before the GL state and detector are replaced, so listeners
     * never keep a stale true. The old GL objects are released on the old helper's thread, where
     * they were made; the caller disposes that helper afterwards.
     */
    fun attachHelper(helper: SurfaceTextureHelper) {
        // Cleared first so listeners see false before the detector that raised it is replaced.
        if (lastMotionState) {
            lastMotionState = false
            onMotion?.invoke(false)
        }
        motionLevel = Motion.level(context)
        // invokeAtFrontUninterruptibly blocks until the old helper's thread has run resetGl; with
        // no previous helper the reset runs inline.
        glHelper?.let { ThreadUtils.invokeAtFrontUninterruptibly(it.handler) { resetGl() } } ?: resetGl()
        glHelper = helper
        motionDetector = newMotionDetector(motionLevel)
        // Zeroing both timers lets the first frame on the new helper sample motion at once.
        sampleRetryAtRealtime = 0
        nextSampleRealtime = 0
        lastFrameRealtime = SystemClock.elapsedRealtime()
    }

    fun acknowledgeMotion() {
        // Resetting the detector drops its history, so motion must build up again before it is
        // reported anew.
        motionDetector?.reset()
        if (lastMotionState) {
            lastMotionState = false
            onMotion?.invoke(false)
        }
    }

    private fun newMotionDetector(level: Motion.Level): MotionDetector {
        val detector = MotionDetector(Motion.thresholds(level))
        // Mirrors each detector report into lastMotionState so the code that clears motion knows
        // whether a false must be sent.
        detector.onMotionChange = { state ->
            lastMotionState = state
            onMotion?.invoke(state)
        }
        return detector
    }

    @Volatile
    var onMotion: ((Boolean) -> Unit)? = null
    @Volatile
    private var lastMotionState = false

    private var sampleWasDisabled = false

    override fun onFrameCaptured(frame: VideoFrame, parameters: VideoProcessor.FrameAdaptationParameters) {
        lastFrameRealtime = SystemClock.elapsedRealtime()
        motionFrames++
        if (parameters.drop) {
            motionDrops++
            logMotionDiag()
            return
        }
        // Only texture buffers can go through the shaders; any other buffer type is forwarded.
        val src = frame.buffer as? VideoFrame.TextureBuffer
            ?: return forward(frame, parameters)
        // While broken, retryGl returns false until the retry time, so frames keep flowing
        // unprocessed.
        if (glBroken && !retryGl()) {
            return forward(frame, parameters)
        }
        try {
            framesSinceStart++
            framesSinceMemLog++
            if (framesSinceMemLog >= 150) {
                framesSinceMemLog = 0
                val rt = Runtime.getRuntime()
                val used = (rt.totalMemory() - rt.freeMemory()) / 1048576
                DebugLog.d("night", "кадров=$framesSinceStart, память: used=${used} МБ, max=${rt.maxMemory() / 1048576} МБ")
            }
            // Gamma 0.5 brightens; 1 leaves colours unchanged but still takes the GL path, so
            // motion sampling continues.
            val gamma = if (NightVision.enabled(context)) 0.5f else 1f
            // lastGamma starts null, so the first frame after a reset always logs the current
            // mode.
            if (lastGamma != gamma) {
                lastGamma = gamma
                DebugLog.i("night", if (gamma < 1f) "ночное видение усиливает кадры ${src.width}x${src.height}"
                    else "ночное видение выкл — кадры ${src.width}x${src.height} без освещения (через GL)")
            }
            // A null result means the pool is exhausted; the frame is dropped rather than
            // forwarded, and listeners hear about starvation only on the change.
            val light = renderBright(frame, src, parameters, gamma) ?: run {
                if (!starving) { starving = true; onStarvation?.invoke(true) }
                return
            }
            if (starving) { starving = false; onStarvation?.invoke(false) }
            sink?.onFrame(light)
            // The sink retains what it keeps, so this reference is released right away, and that
            // release eventually returns the pair to the pool.
            light.release()
            return
        } catch (t: Throwable) {
            DebugLog.e("night", "обработка кадра не удалась — кадры идут как есть", t)
            // Any failure during processing disables GL for GL_RETRY_MS (30 s); this frame is
            // still forwarded below.
            glBroken = true
            glRetryAtRealtime = SystemClock.elapsedRealtime() + GL_RETRY_MS
            if (lastMotionState) { lastMotionState = false; onMotion?.invoke(false) }
        }
        forward(frame, parameters)
    }

    private fun retryGl(): Boolean {
        // Before the retry time nothing is rebuilt, so a failing pipeline is tried at most once
        // per 30 s.
        if (SystemClock.elapsedRealtime() < glRetryAtRealtime) return false
        DebugLog.i("night", "пробуем пересобрать GL-конвейер ночного видения")
        val savedLevel = motionLevel
        resetGl()
        // resetGl nulls the detector, so one is rebuilt with the level saved before the reset.
        motionDetector = newMotionDetector(savedLevel)
        glBroken = false
        return true
    }
    /**
     * Called with true when a frame is lost to an empty pool and with false on the next frame that
     * renders.
     */
    @Volatile var onStarvation: ((Boolean) -> Unit)? = null
    private var starving = false
    private var lastGamma: Float? = null

    /**
     * OFF keeps the old detector, but sampleMotion skips it. Resetting nextSampleRealtime lets the
     * next frame sample straight away. Any reported motion is cleared, since the old detector's
     * state goes with the level.
     */
    fun setMotionLevel(level: Motion.Level) {
        if (level == motionLevel) return
        motionLevel = level
        nextSampleRealtime = 0

        if (level != Motion.Level.OFF) {
            motionDetector = newMotionDetector(level)
        }
        if (lastMotionState) {
            lastMotionState = false
            onMotion?.invoke(false)
        }
    }

    private fun logMotionDiag() {
        val now = SystemClock.elapsedRealtime()
        // Throttles the diagnostic line to once per MOTION_DIAG_MS (10 s).
        if (now < lastMotionDiagRealtime + MOTION_DIAG_MS) return
        lastMotionDiagRealtime = now
        val det = motionDetector
        // Reports the sampler as failed while its retry window is still open.
        val sampleStatus = if (now < sampleRetryAtRealtime) "СБОЙ" else "жива"
        DebugLog.i("motion",
            "кадров=$motionFrames, drop=$motionDrops, семплов=$motionSamples, уровень=$motionLevel, выборка=$sampleStatus, ${det?.lastSampleInfo ?: "детектора нет"}")
    }

    override fun onCapturerStarted(success: Boolean) {}
    override fun onCapturerStopped() {}

    override fun onFrameCaptured(frame: VideoFrame) {
        // Frames arriving without adaptation parameters go straight to the sink untouched.
        sink?.onFrame(frame)
    }

    override fun setSink(sink: VideoSink?) { this.sink = sink }

    @Volatile
    var rotationOverride: ((Int) -> Int)? = null

    private fun forward(frame: VideoFrame, p: VideoProcessor.FrameAdaptationParameters) {
        // rotationOverride maps the frame's rotation to the one sent downstream; without it the
        // rotation is kept.
        val rot = rotationOverride?.invoke(frame.rotation) ?: frame.rotation
        // With no crop, no scale and no rotation change, the original frame is passed as is and
        // needs no release here.
        if (isIdentity(frame, p) && rot == frame.rotation) {
            sink?.onFrame(frame)
            return
        }
        // A null from the adaptation step means there is nothing to send.
        val xf = VideoProcessor.applyFrameAdaptationParameters(frame, p) ?: return
        // The adapted buffer is rewrapped so it carries the overridden rotation.
        val adapted = VideoFrame(xf.buffer, rot, xf.timestampNs)
        sink?.onFrame(adapted)
        adapted.release()
    }

    private fun isIdentity(frame: VideoFrame, p: VideoProcessor.FrameAdaptationParameters): Boolean {
        val buf = frame.buffer
        // Identity means the crop covers the whole buffer and the scale equals its size, for
        // example 640x480 cropped at 0,0 to 640x480 and scaled to 640x480.
        return p.cropX == 0 && p.cropY == 0 && p.cropWidth == buf.width && p.cropHeight == buf.height
            && p.scaleWidth == buf.width && p.scaleHeight == buf.height
    }

    private fun ensureGl() {
        // brightShader is the last object built, so a non-null value means the whole set exists.
        if (brightShader != null) return
        yuvConverter = YuvConverter()
        quadPos = GlUtil.createFloatBuffer(QUAD_POS)
        quadTc = GlUtil.createFloatBuffer(QUAD_TC)
        frameDrawer = GlRectDrawer()
        brightShader = GlShader(VERTEX.trimIndent(), FRAGMENT.trimIndent()).also {
            it.useProgram()
            GlUtil.checkNoGLES2Error("night shader init")
        }
        DebugLog.i("night", "GL-конвейер ночного видения собран")
    }

    private fun renderBright(
        frame: VideoFrame,
        tex: VideoFrame.TextureBuffer,
        p: VideoProcessor.FrameAdaptationParameters,
        gamma: Float,
    ): VideoFrame? {
        ensureGl()
        // The pool keys on size, so a change in resolution purges idle pairs of the old size
        // first.
        val out = takeOutTex(tex.width, tex.height)
        if (out == null) {
            poolStarved++
            if (poolStarved % 30 == 1) {
                DebugLog.w("night", "пул выходных текстур исчерпан — свежие кадры отбрасываются")
            }
            return null
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.draw.frameBufferId)
        // drawOes applies the texture's transform matrix, so the draw texture holds an upright 2D
        // copy that sampler2D shaders can read.
        GLES20.glViewport(0, 0, tex.width, tex.height)
        frameDrawer!!.drawOes(
            tex.textureId, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(tex.transformMatrix),
            tex.width, tex.height, 0, 0, tex.width, tex.height,
        )

        // Sampling reads the lightened copy before gamma is applied, so the motion input does not
        // depend on the night vision setting.
        sampleMotion(out.draw.textureId, tex.width, tex.height)

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.out.frameBufferId)
        GLES20.glViewport(0, 0, tex.width, tex.height)
        // Renders draw into out with the gamma shader; with gamma 0.5, a channel at 0.25 becomes
        // pow(0.25, 0.5) = 0.5.
        brightShader!!.useProgram()
        brightShader!!.setVertexAttribArray("in_pos", 2, quadPos)
        brightShader!!.setVertexAttribArray("in_tc", 2, quadTc)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, out.draw.textureId)
        GLES20.glUniform1i(brightShader!!.getUniformLocation("s_texture"), 0)
        GLES20.glUniform1f(brightShader!!.getUniformLocation("u_gamma"), gamma)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GlUtil.checkNoGLES2Error("night bright render")
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        // The identity Matrix fits because the transform was already applied when drawing;
        // yuvConverter lets consumers convert the texture to I420.
        val buffer = TextureBufferImpl(
            tex.width, tex.height, VideoFrame.TextureBuffer.Type.RGB, out.out.textureId,
            Matrix(), glHelper?.handler, yuvConverter,
            { glHelper?.handler?.post { returnOutTex(out) } },
        )
        val rot = rotationOverride?.invoke(frame.rotation) ?: frame.rotation
        return VideoFrame(buffer, rot, frame.timestampNs)
    }

    private var nextSampleRealtime = 0L
    private var sampleRetryAtRealtime = 0L
    private var sampleShader: GlShader? = null
    private var sampleFbo: GlTextureFrameBuffer? = null
    private var samplePixels: ByteBuffer? = null
    private var sampleLuma: IntArray? = null

    private fun sampleMotion(drawTextureId: Int, w: Int, h: Int) {
        // At the OFF level no sampling happens and the old detector is left alone.
        if (motionLevel == Motion.Level.OFF) return
        val now = SystemClock.elapsedRealtime()
        if (now < nextSampleRealtime) return
        // The next slot is set before the retry check, so during a failure window a skipped sample
        // still waits a full interval.
        nextSampleRealtime = now + MotionDetector.SAMPLE_INTERVAL_MS
        if (now < sampleRetryAtRealtime) { logMotionDiag(); return }
        try {
            val det = motionDetector ?: return
            // Sampling objects are built on first use and survive across frames until a failure or
            // resetGl drops them.
            val shader = sampleShader ?: GlShader(VERTEX.trimIndent(), SAMPLE_FRAGMENT.trimIndent()).also { sampleShader = it }
            val fbo = sampleFbo ?: GlTextureFrameBuffer(GLES20.GL_RGBA).apply {
                setSize(MotionDetector.GRID, MotionDetector.GRID); sampleFbo = this
            }
            // Four bytes per grid cell for RGBA; little-endian order puts red in the low byte of
            // each int read back.
            val buf = samplePixels ?: ByteBuffer.allocateDirect(MotionDetector.GRID_CELLS * 4)
                .order(ByteOrder.LITTLE_ENDIAN).also { samplePixels = it }
            val luma = sampleLuma ?: IntArray(MotionDetector.GRID_CELLS).also { sampleLuma = it }

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.frameBufferId)
            // Drawing the full frame into a GRID by GRID viewport downsizes it, one fragment per
            // grid cell.
            GLES20.glViewport(0, 0, MotionDetector.GRID, MotionDetector.GRID)
            shader.useProgram()
            shader.setVertexAttribArray("in_pos", 2, quadPos!!)
            shader.setVertexAttribArray("in_tc", 2, quadTc!!)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, drawTextureId)
            GLES20.glUniform1i(shader.getUniformLocation("s_texture"), 0)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Rewinding makes glReadPixels fill the buffer from the start and the loop below read
            // from it again.
            buf.rewind()
            GLES20.glReadPixels(0, 0, MotionDetector.GRID, MotionDetector.GRID,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

            // Drains pending GL errors so a sampling error does not trip the check after the gamma
            // render and mark the whole pipeline broken.
            while (GLES20.glGetError() != GLES20.GL_NO_ERROR) { }
            for (i in 0 until MotionDetector.GRID_CELLS) {
                val px = buf.int
                // For example pure green 255 gives (150 * 255) >> 8 = 149.
                val r = px and 0xff; val g = px ushr 8 and 0xff; val b = px ushr 16 and 0xff
                // Fixed-point luma: weights sum to 256
                luma[i] = (77 * r + 150 * g + 29 * b) ushr 8
            }
            // The detector receives the timestamp with the grid and raises onMotionChange through
            // the callback set in newMotionDetector.
            det.consume(now, luma)
            motionSamples++
            if (sampleWasDisabled) {
                sampleWasDisabled = false
                DebugLog.i("motion", "выборка движения восстановлена")
            }
            logMotionDiag()
        } catch (t: Throwable) {
            while (GLES20.glGetError() != GLES20.GL_NO_ERROR) { }
            DebugLog.w("motion", "сбой выборки движения — пересоберём через 10 с", t)
            // Releases and drops the cached sampling objects so they are rebuilt when
            // SAMPLE_RETRY_MS (10 s) ends.
            sampleShader?.release(); sampleFbo?.release()
            sampleShader = null; sampleFbo = null; samplePixels = null; sampleLuma = null
            motionDetector?.reset()
            // Sampling is skipped until now + SAMPLE_RETRY_MS; the frame itself still goes on to
            // the gamma render.
            sampleRetryAtRealtime = now + SAMPLE_RETRY_MS
            sampleWasDisabled = true
            logMotionDiag()
        }
    }

    /**
     * One pair per frame in flight: draw holds the upright copy and out holds the gamma result
     * sent downstream.
     */
    private class OutTex {
        val draw = GlTextureFrameBuffer(GLES20.GL_RGBA)
        val out = GlTextureFrameBuffer(GLES20.GL_RGBA)
        var w = 0; var h = 0
        fun setSize(w: Int, h: Int) { this.w = w; this.h = h; draw.setSize(w, h); out.setSize(w, h) }
        fun release() { draw.release(); out.release() }
    }

    private fun takeOutTex(w: Int, h: Int): OutTex? {
        val iterator = freeTextures.iterator()
        while (iterator.hasNext()) {
            val o = iterator.next()
            // Idle pairs of another size are released, and texturesCreated drops so new ones of
            // the current size can take their place.
            if (o.w != w || o.h != h) { o.release(); iterator.remove(); texturesCreated-- }
        }
        // Reuses an idle pair before making one; making one is refused once POOL_MAX pairs are
        // alive.
        freeTextures.removeFirstOrNull()?.let { return it }
        if (texturesCreated >= POOL_MAX) return null
        texturesCreated++
        return OutTex().apply { setSize(w, h) }
    }

    private fun returnOutTex(t: OutTex) { freeTextures.addLast(t) }

    /**
     * Runs on the GL thread. Pooled textures are released; those still held downstream stay
     * counted until they come back.
     */
    private fun resetGl() {
        brightShader?.release(); brightShader = null
        frameDrawer?.release(); frameDrawer = null
        sampleShader?.release(); sampleShader = null
        yuvConverter?.release(); yuvConverter = null
        quadPos = null; quadTc = null
        // Only idle pairs are subtracted from the count; a pair still held downstream stays
        // counted and is added back to freeTextures when released.
        freeTextures.forEach { it.release() }; texturesCreated -= freeTextures.size; freeTextures.clear()
        poolStarved = 0
        starving = false
        lastGamma = null
        // Callers that go on processing create a new detector afterwards, as attachHelper and
        // retryGl do.
        motionDetector = null
        sampleFbo?.release(); sampleFbo = null; samplePixels = null; sampleLuma = null
        sampleRetryAtRealtime = 0
    }

    companion object {
        private const val GL_RETRY_MS = 30_000L
        private const val MOTION_DIAG_MS = 10_000L
        /**
         * Caps live output pairs at 8, which also limits how many frames can be held downstream at
         * once.
         */
        private const val POOL_MAX = 8
        private const val SAMPLE_RETRY_MS = 10_000L
        /**
         * A full-screen triangle strip; the texture coordinates map its corners to the texture's
         * corners without flipping.
         */
        private val QUAD_POS = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        private val QUAD_TC = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
        private const val VERTEX = """
            attribute vec4 in_pos;
            attribute vec4 in_tc;
            varying vec2 tc;
            void main() {
                gl_Position = in_pos;
                tc = in_tc.xy;
            }
        """
        /**
         * Clamps each channel to 0..1 and raises it to u_gamma; exponents below 1 lift dark values
         * more than bright ones.
         */
        private const val FRAGMENT = """
            precision mediump float;
            varying vec2 tc;
            uniform sampler2D s_texture;
            uniform float u_gamma;
            void main() {
                vec3 c = clamp(texture2D(s_texture, tc).rgb, 0.0, 1.0);
                gl_FragColor = vec4(pow(c, vec3(u_gamma)), 1.0);
            }
        """
        /**
         * A 5 by 5 box filter: 25 taps spaced 0.00625 apart in texture coordinates, each weighted
         * 0.04 so the weights add up to 1.
         */
        private const val SAMPLE_FRAGMENT = """
            precision mediump float;
            varying vec2 tc;
            uniform sampler2D s_texture;
            void main() {
                vec3 sum = vec3(0.0);
                for (int y = -2; y <= 2; y++) {
                    for (int x = -2; x <= 2; x++) {
                        sum += texture2D(s_texture, tc + vec2(x, y) * 0.00625).rgb;
                    }
                }
                gl_FragColor = vec4(sum * 0.04, 1.0);
            }
        """
    }
}
