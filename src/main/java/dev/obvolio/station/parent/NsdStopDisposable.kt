/*
 * Stops the NsdDiscoverer when Compose disposes the owning DisposableEffect.
 */
package dev.obvolio.station.parent

import androidx.compose.runtime.DisposableEffectResult

internal class NsdStopDisposable(private val nsd: NsdDiscoverer) : DisposableEffectResult {
    override fun dispose() { nsd.stop() }
}
