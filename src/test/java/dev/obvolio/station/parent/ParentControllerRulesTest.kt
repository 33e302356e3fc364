/*
 * Drives ParentController with station messages and checks what it turns them into and what it
 * keeps in the parent preferences. The messages are alerts and battery readings. Alert vibration
 * is gated in turn by the vibration setting, quiet hours and snooze. Battery warnings come once
 * per threshold. Saved stations and alert history are checked by building a second controller on
 * the same context and reading back what the first one wrote. Settings written through
 * ParentSettings stay in force for the rest of a test, so each step sets everything its assertion
 * relies on.
 */
package dev.obvolio.station.parent

import android.content.Context
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import dev.obvolio.protocol.SignalMessage
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The controller's rules under the parent jobs: what the station's messages turn into, and what is kept. */
@RunWith(RobolectricTestRunner::class)
class ParentControllerRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the preferences file the controller reads; the migration test writes both the old
     * single-station keys and the stations_json list straight into it.
     */
    private val prefs = app.getSharedPreferences("obvolio-parent", Context.MODE_PRIVATE)

    /**
     * handleMessage suspends, so runBlocking makes sure each message is fully handled before the
     * next line asserts on the controller's state.
     */
    private fun ParentController.on(msg: SignalMessage) = runBlocking { handleMessage(msg) }

    @Test
    fun alertVibratesOnlyWithVibrationOnOutsideQuietHoursAndSnooze() {
        val c = ParentController(app)
        // Robolectric's shadow of the default vibrator, so isVibrating reflects whatever the
        // controller last started or cancelled.
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        // Sends one motion_on alert, records whether it vibrated, then acknowledges it. It checks
        // that acknowledging stops any vibration, which leaves the controller ready for the next
        // round.
        fun vibratesOnAlert(): Boolean {
            c.on(SignalMessage.Alert("motion_on", 0))
            val vibrating = vibrator.isVibrating
            c.acknowledgeMotion()
            assertFalse(vibrator.isVibrating)
            return vibrating
        }
        assertTrue(vibratesOnAlert())
        ParentSettings.setAlertVibration(app, false)
        assertFalse(vibratesOnAlert())
        ParentSettings.setAlertVibration(app, true)

        // The quiet window is built around the current wall-clock minute: from -60 to +60 contains
        // now, and from +60 to +120 does not.
        val now = Calendar.getInstance()
        // Formats the time shiftMin minutes from now as zero-padded HH:MM; at 23:30 a shift of 60
        // gives 00:30, so the window may wrap midnight, which the quiet-hours rule accepts.
        fun hhmm(shiftMin: Int) = Calendar.getInstance().apply { timeInMillis = now.timeInMillis + shiftMin * 60_000L }
            .let { "%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
        ParentSettings.setQuietEnabled(app, true)
        ParentSettings.setQuietFrom(app, hhmm(-60))
        ParentSettings.setQuietTo(app, hhmm(60))
        assertFalse(vibratesOnAlert())
        ParentSettings.setQuietFrom(app, hhmm(60))
        ParentSettings.setQuietTo(app, hhmm(120))
        assertTrue(vibratesOnAlert())

        // A snooze ending in the future suppresses vibration, and one that ended a millisecond ago
        // does not.
        ParentSettings.setSnoozeUntil(app, System.currentTimeMillis() + SnoozeReceiver.SNOOZE_MS)
        assertFalse(vibratesOnAlert())
        ParentSettings.setSnoozeUntil(app, System.currentTimeMillis() - 1)
        assertTrue(vibratesOnAlert())
        // The end of an alert stops the vibration too.
        c.on(SignalMessage.Alert("motion_on", 0))
        c.on(SignalMessage.Alert("motion_off", 0))
        assertFalse(vibrator.isVibrating)
        assertFalse(c.alertActive.value)
    }

    @Test
    fun batteryWarnsOnceAtTwentyAndOnceAtTen() {
        val c = ParentController(app)
        val warnings = mutableListOf<BatteryWarning>()
        // The Unconfined collector starts at once on this thread, so it is subscribed before the
        // first reading is sent; it is cancelled once all readings are in.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { c.batteryWarnings.collect { warnings += it } }
        // Readings fall through 20 and 10 once each. 20 is the first reading at or below 20 and 10
        // the first at or below 10, while 50, 21, 19, 15, 11, 9 and 3 must add nothing, so exactly
        // two warnings are expected and only the second is critical.
        listOf(50, 21, 20, 19, 15, 11, 10, 9, 3).forEach { c.on(SignalMessage.Battery(it, false)) }
        job.cancel()
        assertEquals(listOf(BatteryWarning(20, critical = false), BatteryWarning(10, critical = true)), warnings)
        // The battery state still follows the last reading, 3, even though it raised no warning.
        assertEquals(BatteryState(3, false), c.battery.value)
    }

    @Test
    fun savedStationsMigrateFromTheOldKeysAndStayCapped() {
        // Old layout: a single station stored under separate host, port, token, fp and name keys.
        prefs.edit().putString("host", "127.0.0.5").putInt("port", 9443).putString("token", "tok")
            .putString("fp", "ab".repeat(32)).putString("name", "Cot").commit()
        val migrated = listOf(SavedStation("127.0.0.5", 9443, "tok", "ab".repeat(32), "Cot"))
        assertEquals(migrated, ParentController(app).savedStations.value)
        // Stored in the list form: the old keys no longer matter.
        prefs.edit().remove("host").commit()
        assertEquals(migrated, ParentController(app).savedStations.value)

        val many = JSONArray()
        // Twelve stations, h0 to h11 with ts 0 to 11, written straight in the list form.
        repeat(12) { many.put(JSONObject().put("host", "h$it").put("port", 1).put("token", "t").put("fp", "f").put("name", "n$it").put("ts", it)) }
        prefs.edit().putString("stations_json", many.toString()).commit()
        val c = ParentController(app)
        // Only ten are kept: h0 to h9 stay in stored order, and h10 and h11, which here also have
        // the highest ts, are dropped.
        assertEquals((0 until 10).map { "h$it" }, c.savedStations.value.map { it.host })
        // Forgetting one station saves the shortened list, so a fresh controller reads nine.
        c.forgetStation(c.savedStations.value[3])
        assertEquals(9, ParentController(app).savedStations.value.size)
    }

    @Test
    fun alertHistoryKeepsTheNewestFifty() {
        val c = ParentController(app)
        // Fifty-five events alternate on and off starting with on; the last has index 54, which is
        // even, so it is motion_on.
        repeat(55) { c.on(SignalMessage.Alert(if (it % 2 == 0) "motion_on" else "motion_off", 0)) }
        val history = c.alertHistory.value
        // History is capped at 50 and ordered newest first.
        assertEquals(50, history.size)
        assertTrue(history.first().on) // the 55th event
        // A fresh controller loads the same list, so the history is persisted and not only held in
        // memory.
        assertEquals(history, ParentController(app).alertHistory.value)
    }
}
