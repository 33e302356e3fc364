/*
 * Runs DebugActivity's log screen through one sequence: a logged line appears, copy puts the log
 * on the clipboard, send opens a chooser with a content URI, clear empties both the memory and
 * file logs, and close finishes the activity. The steps share the global DebugLog, so each step
 * depends on the line logged at the start. The compose rule owns the activity and its clock.
 */
package dev.obvolio.station.debug

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.obvolio.station.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<DebugActivity>()

    /**
     * Finds a button by its string resource, looked up through the activity so its current locale
     * applies.
     */
    private fun button(id: Int) = compose.onNodeWithText(compose.activity.getString(id))

    @Test
    fun logScreenCopiesSendsClearsAndCloses() {
        DebugLog.i("test", "hello-log")
        // The compose clock is advanced by 1.1 s before the line is expected on screen, because
        // the log text is only searched after that much clock time.
        compose.mainClock.advanceTimeBy(1_100)
        compose.onAllNodesWithText("hello-log", substring = true).onFirst().assertExists()

        button(R.string.debug_copy_all).performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text holds lines in the form level letter, slash, tag, colon, message, as in
        // the expected string here.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("I/test: hello-log"))

        button(R.string.debug_send).performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        // The chooser's EXTRA_INTENT holds the SEND intent, whose EXTRA_STREAM points at the log
        // file under the app's logs content authority.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://dev.obvolio.station.logs/logs/obvolio.log", uri.toString())

        button(R.string.debug_clear).performClick()
        assertTrue(DebugLog.lines().none { it.contains("hello-log") })
        // Clearing has to empty both the in-memory lines and the last 100 lines of the file log.
        assertTrue(DebugLog.fileLines(100).none { it.contains("hello-log") })

        button(R.string.debug_close).performClick()
        assertTrue(compose.activity.isFinishing)
    }
}
