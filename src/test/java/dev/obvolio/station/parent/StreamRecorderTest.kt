/*
 * Tests StreamRecorder end to end under Robolectric. Frames come from counted-reference I420
 * buffers and are handed to onFrame, encoded by a shadow AVC encoder, and written into a
 * MediaStore row served by FakeMediaProvider. The outcome arrives as Event values on a blocking
 * queue. One test checks that a timestamp span reaching MAX_DURATION_US ends and publishes the
 * recording, and that the file holds the cropped frames in NV12 layout. The other checks that an
 * encoder failure removes the pending row. feed waits for the recorder to release each buffer, so
 * frames are handled one at a time.
 */
package dev.obvolio.station.parent

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoFrame
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The recorder against Robolectric's MediaCodec (an encoder that copies its input, so the file
 * holds the NV12 frames), MediaMuxer (samples go straight to the descriptor) and a small
 * MediaStore provider backed by temp files. Frames go to the recorder's sink directly, with
 * their own timestamps.
 */
@RunWith(RobolectricTestRunner::class)
class StreamRecorderTest {
    private lateinit var media: FakeMediaProvider
    private lateinit var recorder: StreamRecorder
    /**
     * Filled by the collector started in setUp; poll with a timeout blocks the test until the
     * recorder's thread emits an event, or returns null.
     */
    private val events = LinkedBlockingQueue<StreamRecorder.Event>()
    /**
     * start needs a real video track; the source behind it is never fed.
     */
    private val track by lazy {
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        factory.createVideoTrack("rec", factory.createVideoSource(false))
    }

    @Before
    fun setUp() {
        // Registered under MediaStore.AUTHORITY, so the recorder's MediaStore inserts, updates,
        // deletes and file opens all resolve to this fake.
        media = Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        recorder = StreamRecorder(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        // Unconfined collection subscribes immediately, so no event emitted after setUp can be
        // missed.
        CoroutineScope(Dispatchers.Unconfined).launch { recorder.events.collect { events.add(it) } }
    }

    @After
    fun tearDown() = media.dir.deleteRecursively().let {}

    /**
     * Registers an AVC encoder whose buffers each hold one 64x48 NV12 frame and whose output is a
     * copy of its input.
     */
    private fun copyingEncoder() = ShadowMediaCodec.addEncoder(
        MediaFormat_AVC,
        ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES) { input, output -> output.put(input) },
    )

    @Test
    fun maximumLengthEndsTheRecordingByTimestamps() {
        copyingEncoder()
        recorder.start(track)
        // Timestamps are in nanoseconds: the second frame comes 33 ms after the first, and the
        // third comes exactly MAX_DURATION_US later, since microseconds times 1000 gives
        // nanoseconds.
        val first = frame(1_000_000_000L)
        feed(first)
        feed(frame(1_033_000_000L))
        // This frame's span equals the maximum and must raise MAX_REACHED; it is not written,
        // because the file holds only two frames.
        feed(frame(1_000_000_000L + StreamRecorder.MAX_DURATION_US * 1000))
        // MAX_REACHED must come before SAVED; if poll times out after 5 s it returns null and the
        // equality fails.
        assertEquals(StreamRecorder.Event.MAX_REACHED, events.poll(5, TimeUnit.SECONDS))
        assertEquals(StreamRecorder.Event.SAVED, events.poll(5, TimeUnit.SECONDS))
        assertFalse(recorder.recording.value)
        // The only row has IS_PENDING set to 0, so the recording was published and not left
        // pending.
        assertEquals(0, media.rows.values.single().getAsInteger(MediaStore.Video.Media.IS_PENDING))
        // 65x49 is encoded as 64x48: Y rows, then U and V interleaved (NV12).
        val bytes = media.dir.listFiles()!!.single().readBytes()
        // Two frames of 64*48*3/2 = 4608 bytes each.
        assertEquals(2 * FRAME_BYTES, bytes.size)
        val y = first.buffer as TestI420
        // Source row 1 starts at index 65 because the source stride is 65. Its first 64 bytes must
        // match output bytes 64 to 127, which is row 1 at stride 64, so the 65th column is cropped
        // away.
        assertArrayEquals(y.y.copyOfRange(65, 65 + 64), bytes.copyOfRange(64, 128))
        // Chroma starts at 64*48 = 3072 and its row 1 starts 64 bytes later. Pair 1 then sits at
        // +2 for U and +3 for V, and must equal u and v at row 1, column 1 of the 33-wide source
        // planes, which is index 33+1.
        assertEquals(y.u[33 + 1], bytes[64 * 48 + 64 + 2])
        assertEquals(y.v[33 + 1], bytes[64 * 48 + 64 + 3])
        // Stop after the recorder ended by itself changes nothing.
        recorder.stop()
        assertNull(events.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun encoderFailureDeletesThePendingRow() {
        // This encoder throws when it is configured; the delete count below shows that the
        // recorder had already inserted its pending row by then.
        ShadowMediaCodec.addEncoder(
            MediaFormat_AVC,
            ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) = Unit
                override fun onConfigured(format: android.media.MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) =
                    throw IllegalStateException("no encoder here")
            }),
        )
        recorder.start(track)
        feed(frame(0))
        assertEquals(StreamRecorder.Event.FAILED, events.poll(5, TimeUnit.SECONDS))
        assertFalse(recorder.recording.value)
        // No row is left, and exactly one delete removed it.
        assertTrue(media.rows.isEmpty())
        assertEquals(1, media.deleted.get())
    }

    /** Hands a frame to the recorder and waits until its thread has let go of it. */
    private fun feed(frame: VideoFrame) {
        // The recorder takes its own reference while it works on the frame; the loop waits up to 5
        // s for the count to drop back to the test's single reference.
        recorder.onFrame(frame)
        val buffer = frame.buffer as TestI420
        val until = System.nanoTime() + 5_000_000_000L
        while (buffer.refs.get() > 1 && System.nanoTime() < until) Thread.sleep(5)
        assertEquals(1, buffer.refs.get())
    }

    /**
     * 65x49 is odd in both dimensions, so the recorder has to crop; the matching chroma planes are
     * 33x25, that is (65+1)/2 by (49+1)/2.
     */
    private fun frame(timestampNs: Long) = VideoFrame(TestI420(65, 49), 0, timestampNs)

    /** An I420 buffer with counted references and distinct bytes in each plane. */
    private class TestI420(override val width: Int, override val height: Int) : VideoFrame.I420Buffer {
        val refs = AtomicInteger(1)
        val y = ByteArray(width * height) { (it * 7).toByte() }
        val u = ByteArray(33 * 25) { (it * 3 + 1).toByte() }
        val v = ByteArray(33 * 25) { (it * 5 + 2).toByte() }
        override val dataY: ByteBuffer get() = ByteBuffer.wrap(y)
        override val dataU: ByteBuffer get() = ByteBuffer.wrap(u)
        override val dataV: ByteBuffer get() = ByteBuffer.wrap(v)
        override val strideY = width
        override val strideU = 33
        override val strideV = 33
        // Returns the same buffer with one more reference, so the caller's later release brings
        // the count back down.
        override fun toI420() = apply { retain() }
        override fun retain() = refs.incrementAndGet().let {}
        override fun release() = refs.decrementAndGet().let {}
        // Cropping and scaling are not supported; any call throws and fails the test.
        override fun cropAndScale(cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int) =
            throw UnsupportedOperationException()
    }

    /** MediaStore's video table as plain rows, each row's file in a temp folder. */
    class FakeMediaProvider : ContentProvider() {
        /**
         * Insertion-ordered rows keyed by id; insert copies the caller's ContentValues into a new
         * object.
         */
        val rows = LinkedHashMap<Long, ContentValues>()
        val deleted = AtomicInteger()
        val dir: File = Files.createTempDirectory("media").toFile()
        /**
         * Ids start at 1 and only ever grow, so none is reused.
         */
        private var next = 1L

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(this) {
            rows[next] = ContentValues(values)
            ContentUris.withAppendedId(uri, next++)
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
            synchronized(this) { rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0; 1 }

        /**
         * Also deletes the row's file; only a delete that removes an existing row counts in
         * deleted.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = synchronized(this) {
            val id = ContentUris.parseId(uri)
            File(dir, "$id").delete()
            if (rows.remove(id) == null) 0 else 1.also { deleted.incrementAndGet() }
        }

        /**
         * Ignores projection, selection and sort, and returns each row's id and IS_PENDING.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            synchronized(this) {
                MatrixCursor(arrayOf("_id", MediaStore.Video.Media.IS_PENDING)).apply {
                    rows.forEach { (id, row) -> addRow(arrayOf(id, row.getAsInteger(MediaStore.Video.Media.IS_PENDING))) }
                }
            }

        /**
         * Each row's file is named by its id inside dir and is opened in the mode the caller asks
         * for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, "${ContentUris.parseId(uri)}"), ParcelFileDescriptor.parseMode(mode))
    }

    private companion object {
        const val MediaFormat_AVC = "video/avc"
        /**
         * One NV12 frame at 64x48: the full Y plane plus half as many chroma bytes, 3072 + 1536 =
         * 4608.
         */
        const val FRAME_BYTES = 64 * 48 * 3 / 2
    }
}
