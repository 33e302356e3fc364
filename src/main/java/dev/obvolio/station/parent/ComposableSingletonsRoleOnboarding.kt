/*
 * Holds the role onboarding's done label as one fixed RowScope composable, read from a string
 * resource at an explicit 18 sp.
 */
package dev.obvolio.station.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import dev.obvolio.station.R

object ComposableSingletonsRoleOnboarding {
  internal val doneText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.onb_done), fontSize = 18.sp)
  }
}
