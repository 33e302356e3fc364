package dev.obvolio.station.ui

import androidx.compose.runtime.snapshotFlow

import dev.obvolio.station.StationController

/**
 * Удалённое выключение: когда контроллер выставляет флаг remoteShutdown,
 * закрываем Activity.
 */
internal suspend fun collectRemoteShutdown(controller: StationController, activity: StationActivity) {
    // snapshotFlow skips equal consecutive values, so finish runs once per switch to true.
    snapshotFlow { controller.remoteShutdown.value }.collect(StationRemoteShutdownCollector(activity))
}
