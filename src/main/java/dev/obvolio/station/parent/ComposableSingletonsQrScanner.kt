/*
 * Keeps the QR scanner's two button labels as fixed RowScope composables; the close label forces
 * white text, while the scan-now label inherits the local content color.
 */
package dev.obvolio.station.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import dev.obvolio.station.R

object ComposableSingletonsQrScanner {
  internal val scanNowText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_scan_now))
  }

  internal val closeText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_close), color = Color.White)
  }
}
