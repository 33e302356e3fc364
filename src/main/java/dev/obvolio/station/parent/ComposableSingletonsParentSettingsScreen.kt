/*
 * Holds the fixed RowScope labels for the parent settings screen: a close glyph in the secondary
 * text color, plus save and cancel labels read from string resources.
 */
package dev.obvolio.station.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import dev.obvolio.station.R
import dev.obvolio.station.ui.TextSecondary

object ComposableSingletonsParentSettingsScreen {
  /**
   * The glyph is a literal, so it stays the same in every locale, and its 20 sp size is set here.
   */
  internal val closeIconText: @Composable (RowScope.() -> Unit) = {
      Text(text = "✕", color = TextSecondary, fontSize = 20.sp)
  }

  internal val saveText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_save))
  }

  internal val cancelText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }
}
