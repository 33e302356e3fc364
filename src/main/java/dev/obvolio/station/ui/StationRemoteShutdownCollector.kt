/*
 * Finishes the given activity each time the collected flow emits true; false values are ignored.
 */
package dev.obvolio.station.ui

import kotlinx.coroutines.flow.FlowCollector

internal class StationRemoteShutdownCollector(private val activity: StationActivity) : FlowCollector<Boolean> {
    override suspend fun emit(shutdownRequested: Boolean) {
        if (shutdownRequested) activity.finish()
    }
}
