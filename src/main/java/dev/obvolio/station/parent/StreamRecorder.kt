/*
 * Records the station's incoming video track to an MP4 in the gallery (Movies/BabyCamera). Each
 * recording runs on its own HandlerThread: the track's frames are handed there, encoded to H.264
 * by MediaCodec (synchronous, ByteBuffer input) and written by MediaMuxer into a pending
 * MediaStore row, which is published when the file is finished and deleted on any failure. The
 * length is measured by frame timestamps, so MAX_DURATION_US ends a recording by itself.
 */
package dev.obvolio.station.parent

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import dev.obvolio.station.debug.DebugLog
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** Запись видео с камеры станции: [start] / [stop], итог приходит в [events]. */
class StreamRecorder(private val context: Context) : VideoSink {

    enum class Event { SAVED, MAX_REACHED, FAILED }

    private val recordingState = mutableStateOf(false)

    /** True from [start] until the recording ends by [stop], the maximum length or a failure. */
    val recording: State<Boolean> get() = recordingState

    private val eventFlow = MutableSharedFlow<Event>(extraBufferCapacity = 8)

    /**
     * One SAVED or FAILED per recording, MAX_REACHED just before it when the length ran out. No
     * replay: an event nobody collects at that moment is dropped.
     */
    val events: SharedFlow<Event> = eventFlow.asSharedFlow()

    @Volatile private var session: Session? = null

    /** Does nothing while a recording runs. The file is created with the first frame. */
    fun start(track: VideoTrack) {
        synchronized(this) {
            if (session != null) return
            session = Session(track)
            recordingState.value = true
            track.addSink(this)
        }
    }

    /** Frames already handed over are still encoded before the file is finished. */
    fun stop() {
        session?.end()
    }

    /** Called on the track's thread; the work is posted to the current recording's thread. */
    override fun onFrame(frame: VideoFrame) {
        session?.offer(frame)
    }

    private inner class Session(private val track: VideoTrack) {
        private val thread = HandlerThread("stream-recorder").apply { start() }
        private val handler = Handler(thread.looper)
        private val queued = AtomicInteger()

        // Everything below is touched only on [thread].
        private var done = false
        private var uri: Uri? = null
        private var file: File? = null
        private var pfd: ParcelFileDescriptor? = null
        private var codec: MediaCodec? = null
        private var muxer: MediaMuxer? = null
        private var trackIndex = -1
        private var width = 0
        private var height = 0
        private var firstNs = 0L
        private var lastUs = -1L

        fun offer(frame: VideoFrame) {
            // A slow encoder drops frames instead of piling them up.
            if (queued.get() >= MAX_QUEUED) return
            frame.retain()
            queued.incrementAndGet()
            val posted = handler.post {
                try {
                    if (!done) encode(frame)
                } catch (e: Throwable) {
                    DebugLog.w("parent", "запись не удалась", e)
                    close(keep = false)
                } finally {
                    frame.release()
                    queued.decrementAndGet()
                }
            }
            if (!posted) frame.release()
        }

        fun end() {
            detach()
            handler.post { close(keep = true) }
        }

        /** Only the current recording takes the sink off, so a newer one keeps it. */
        private fun detach() {
            synchronized(this@StreamRecorder) {
                if (session !== this) return
                session = null
                recordingState.value = false
                runCatching { track.removeSink(this@StreamRecorder) }
            }
        }

        private fun encode(frame: VideoFrame) {
            val codec = codec ?: open(frame)
            val us = (frame.timestampNs - firstNs) / 1000
            if (us >= MAX_DURATION_US) {
                eventFlow.tryEmit(Event.MAX_REACHED)
                return close(keep = true)
            }
            if (us <= lastUs) return
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                val source = frame.buffer
                // A changed stream size is scaled to the size the encoder was configured with.
                val sized = if ((source.width and 1.inv()) == width && (source.height and 1.inv()) == height) source
                else source.cropAndScale(0, 0, source.width, source.height, width, height)
                val i420 = checkNotNull(sized.toI420()) { "no I420 frame" }
                try {
                    fill(codec, index, i420)
                } finally {
                    i420.release()
                    if (sized !== source) sized.release()
                }
                codec.queueInputBuffer(index, 0, width * height * 3 / 2, us, 0)
                lastUs = us
            }
            drain(codec, end = false)
        }

        /** The first frame fixes the size (rounded down to even) and the orientation hint. */
        private fun open(frame: VideoFrame): MediaCodec {
            width = frame.buffer.width and 1.inv()
            height = frame.buffer.height and 1.inv()
            require(width > 0 && height > 0) { "frame ${frame.buffer.width}x${frame.buffer.height}" }
            firstNs = frame.timestampNs
            val name = "obvolio-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".mp4"
            val fd = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/BabyCamera")
                    // IS_PENDING = 1 hides the row until close() publishes it.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                val row = checkNotNull(context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values))
                uri = row
                checkNotNull(context.contentResolver.openFileDescriptor(row, "rw"))
            } else {
                // До API 29 галереи без разрешений нет: файл ложится в Movies приложения.
                val out = File(checkNotNull(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)), name)
                file = out
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
            }
            pfd = fd
            muxer = MediaMuxer(fd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                .apply { setOrientationHint(frame.rotation) }
            val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            return MediaCodec.createEncoderByType(MIME).also {
                codec = it
                it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                it.start()
            }
        }

        /** Through the input Image when the codec offers one (any layout), else as NV12. */
        private fun fill(codec: MediaCodec, index: Int, src: VideoFrame.I420Buffer) {
            val image = codec.getInputImage(index)
            if (image != null) {
                val (y, u, v) = image.planes
                copyPlane(src.dataY, src.strideY, y.buffer, y.rowStride, y.pixelStride, width, height)
                copyPlane(src.dataU, src.strideU, u.buffer, u.rowStride, u.pixelStride, width / 2, height / 2)
                copyPlane(src.dataV, src.strideV, v.buffer, v.rowStride, v.pixelStride, width / 2, height / 2)
            } else {
                val buffer = checkNotNull(codec.getInputBuffer(index))
                copyPlane(src.dataY, src.strideY, buffer, width, 1, width, height)
                copyPlane(src.dataU, src.strideU, buffer.at(width * height), width, 2, width / 2, height / 2)
                copyPlane(src.dataV, src.strideV, buffer.at(width * height + 1), width, 2, width / 2, height / 2)
            }
        }

        /** Moves finished output to the muxer; with [end], waits for the end-of-stream buffer. */
        private fun drain(codec: MediaCodec, end: Boolean) {
            val info = MediaCodec.BufferInfo()
            var waits = 0
            while (true) {
                val index = codec.dequeueOutputBuffer(info, if (end) TIMEOUT_US else 0)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val muxer = checkNotNull(muxer)
                    trackIndex = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (index >= 0) {
                    val data = codec.getOutputBuffer(index)
                    // Codec config (SPS/PPS) already went to the muxer with the output format.
                    if (data != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        checkNotNull(muxer).writeSampleData(trackIndex, data, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                } else if (!end || ++waits > END_WAITS) {
                    return
                }
            }
        }

        /**
         * Finishes the file ([keep]) or drops it, emits SAVED or FAILED once and ends the thread.
         * A recording without frames, or one whose muxer never started, ends as FAILED.
         */
        private fun close(keep: Boolean) {
            if (done) return
            done = true
            detach()
            var saved = false
            if (keep) {
                saved = runCatching {
                    val codec = checkNotNull(codec)
                    val index = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) codec.queueInputBuffer(index, 0, 0, lastUs.coerceAtLeast(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    drain(codec, end = true)
                    checkNotNull(muxer).stop()
                }.onFailure { DebugLog.w("parent", "запись не закрылась", it) }.isSuccess
            }
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { muxer?.release() }
            runCatching { pfd?.close() }
            val row = uri
            if (saved && row != null) {
                val values = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
                saved = runCatching { context.contentResolver.update(row, values, null, null) }.isSuccess
            }
            if (!saved) {
                row?.let { runCatching { context.contentResolver.delete(it, null, null) } }
                file?.delete()
            }
            eventFlow.tryEmit(if (saved) Event.SAVED else Event.FAILED)
            thread.quitSafely()
        }
    }

    companion object {
        /** Longest recording, by the frames' own timestamps. */
        const val MAX_DURATION_US = 10 * 60 * 1_000_000L

        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val BIT_RATE = 2_000_000
        private const val FRAME_RATE = 30
        private const val TIMEOUT_US = 10_000L
        private const val END_WAITS = 100
        private const val MAX_QUEUED = 3

        private fun ByteBuffer.at(offset: Int): ByteBuffer = duplicate().apply { position(offset) }.slice()

        /** Copies [w]x[h] bytes from a plane with 1-byte pixels into one with any row and pixel stride. */
        private fun copyPlane(src: ByteBuffer, srcStride: Int, dst: ByteBuffer, dstStride: Int, pixelStride: Int, w: Int, h: Int) {
            for (row in 0 until h) {
                val s = row * srcStride
                val d = row * dstStride
                if (pixelStride == 1) {
                    dst.duplicate().apply { position(d) }.put(src.duplicate().apply { limit(s + w); position(s) })
                } else {
                    for (col in 0 until w) dst.put(d + col * pixelStride, src.get(s + col))
                }
            }
        }
    }
}
