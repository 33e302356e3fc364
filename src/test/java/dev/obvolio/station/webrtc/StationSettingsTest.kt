/*
 * Runs under Robolectric and writes straight into the "station" preferences to check how
 * Motion.level reads them, and that each session restarts video quality.
 */
package dev.obvolio.station.webrtc

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("station", Context.MODE_PRIVATE)

    @Test
    fun motionLevelPrefersStoredLevelOverLegacyFlag() {
        assertEquals(Motion.Level.NORMAL, Motion.level(context))
        prefs.edit().putBoolean("motion_alert", false).commit()
        assertEquals(Motion.Level.OFF, Motion.level(context))
        prefs.edit().putString("motion_level", "LOUD").commit()
        // The level string now wins over the false flag, and a name that is not a Level falls back
        // to the default, not to OFF.
        assertEquals(Motion.DEFAULT_LEVEL, Motion.level(context))
    }

    @Test
    fun qualityResetsEachSession() {
        VideoQuality.set(VideoQuality.HIGH)
        VideoQuality.startSession()
        assertEquals(VideoQuality.MEDIUM, VideoQuality.current())
    }
}
