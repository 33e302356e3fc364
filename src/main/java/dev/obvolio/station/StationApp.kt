/*
 * Holds one ParentController and one StationController for the whole process; each is created on
 * first access. onCreate installs the debug crash handler when the process starts.
 */
package dev.obvolio.station

import android.app.Application
import dev.obvolio.station.debug.DebugLog
import dev.obvolio.station.parent.ParentController

/** Приложение: общие на весь процесс контроллеры зрителя и станции. */
class StationApp : Application() {
    val parentController: ParentController by lazy { ParentController(this) }
    val stationController: StationController by lazy { StationController(this) }

    override fun onCreate() {
        super.onCreate()
        DebugLog.installCrashHandler(this)
    }
}
