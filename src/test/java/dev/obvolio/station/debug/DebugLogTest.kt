/*
 * Checks the global DebugLog: the in-memory ring keeps only the newest 1000 lines, and the file
 * log plus the crash report are set up once the app has started. The crash test goes through the
 * default uncaught-exception handler that the application installed, then clears the stored report
 * again.
 */
package dev.obvolio.station.debug

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugLogTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun ringBufferKeepsTheNewestThousand() {
        DebugLog.clear()
        repeat(1005) { DebugLog.i("t", "line $it") }
        val lines = DebugLog.lines()
        assertEquals(1000, lines.size)
        assertTrue(lines.last().endsWith("I/t: line 1004"))
        assertTrue(lines.none { it.endsWith("line 4") })
    }

    @Test
    fun appStartOpensTheFileLogAndCrashesAreKept() {
        // StationApp.onCreate installed the handler, which opened the file log.
        val file = DebugLog.logFile()!!
        assertEquals(File(context.filesDir, "logs/obvolio.log"), file)
        DebugLog.w("net", "timeout", java.io.IOException("reset"))
        // A warning with a throwable is written as the message, a dash, the exception's simple
        // class name and its message.
        assertTrue(DebugLog.fileLines(10).last().endsWith("W/net: timeout — IOException: reset"))
        assertNull(DebugLog.crashReport())
        Thread.getDefaultUncaughtExceptionHandler()!!.let { handler ->
            runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }
        }
        assertTrue(DebugLog.crashReport()!!.contains("IllegalStateException: boom"))
        DebugLog.clearCrashReport()
        assertNull(DebugLog.crashReport())
    }
}
