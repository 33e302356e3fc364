/*
 * Keeps the station's battery state current from the sticky ACTION_BATTERY_CHANGED broadcast.
 * start registers one receiver and takes its first reading from the intent that registration
 * returns. Each later broadcast goes through update, which calls onChange only when the percentage
 * or the charging flag changes. stop unregisters the receiver. The two fields are volatile, so
 * other threads see the latest values written from the receiver callback.
 */
package dev.obvolio.station

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/** Заряд станции по ACTION_BATTERY_CHANGED; [onChange] зовётся при каждом изменении. */
class BatteryMonitor(
    private val context: Context,
    private val onChange: (percent: Int, charging: Boolean) -> Unit,
) {
    /** -1, пока не было ни одного показания. */
    @Volatile
    var percent: Int = -1
        private set

    @Volatile
    var charging: Boolean = false
        private set

    private var receiver: BroadcastReceiver? = null

    fun start() {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = update(intent)
        }
        receiver = r
        // registerReceiver returns the current sticky intent, so the values are filled at once
        // instead of waiting for the next change; a null result is simply skipped.
        context.registerReceiver(r, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let(::update)
    }

    fun stop() {
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
    }

    private fun update(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // If an extra is missing, the last values stay unchanged; a positive scale also avoids
        // dividing by zero.
        if (level < 0 || scale <= 0) return
        // Integer division truncates: level 37 with scale 50 gives 74, and level 1 with scale 3
        // gives 33.
        val newPercent = level * 100 / scale
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val newCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        if (newPercent == percent && newCharging == charging) return
        percent = newPercent
        charging = newCharging
        onChange(newPercent, newCharging)
    }
}
