/*
 * Keeps fixed composable lambdas for the parent screens: button and menu labels, dialog texts,
 * icon glyphs and a translucent gradient backdrop. Each value is built once with the object and
 * refers only to constants and resources, so a caller can pass the same instance to a content slot
 * on every recomposition. The receiver type decides where a value fits: RowScope for Row-based
 * content, none for plain slots, and AnimatedVisibilityScope for AnimatedVisibility content.
 * Labels read their strings through stringResource during composition, so they follow the current
 * configuration.
 */
package dev.obvolio.station.parent

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.obvolio.station.R
import dev.obvolio.station.ui.TextSecondary

object ComposableSingletonsParentActivity {
  /**
   * Sets 18 sp explicitly, as the glyphs and changeRoleText also set a size; the other
   * resource-backed labels take their size from the current text style.
   */
  internal val scanQrText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_scan_qr), fontSize = 18.sp)
  }

  /**
   * The glyph is a literal rather than a string resource, so it is the same in every locale.
   * [liveMenuIconText] renders the same content, but it is a separate value, so editing one
   * leaves the other unchanged.
   */
  internal val homeMenuIconText: @Composable (RowScope.() -> Unit) = {
      Text(text = "☰", color = Color.White, fontSize = 24.sp)
  }

  internal val forgetText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_forget))
  }

  /**
   * parent_cancel also backs reconnectingCancelText, busyCancelText and connectingCancelText, each
   * a separate value, so one call site's cancel label can change without touching the others.
   */
  internal val cancelText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }

  /**
   * Takes no receiver, unlike the menu glyphs, so it fits a slot typed as a plain composable; its
   * color comes from the shared TextSecondary value.
   */
  internal val forgetIconText: @Composable (() -> Unit) = {
      Text(text = "\uD83D\uDDD1", color = TextSecondary, fontSize = 18.sp)
  }

  internal val retryNowText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_retry_now))
  }

  internal val scanAgainText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_scan_again))
  }

  internal val reconnectingCancelText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }

  internal val retryNowAltText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_retry_now))
  }

  internal val scanAgainAltText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_scan_again))
  }

  /**
   * Paints only a background, since the Box has no children. It is full width and 210 dp tall. The
   * gradient runs from transparent at the top to black at 34% alpha at the midpoint (105 dp) and
   * 58% at the bottom, blending linearly between stops. At 157.5 dp the alpha is about 0.46.
   */
  internal val controlsGradient: @Composable (AnimatedVisibilityScope.() -> Unit) =
      {
      Box(
          modifier =
              Modifier
                  .fillMaxWidth()
                  .height(210.dp)
                  .background(
                      brush =
                          Brush.verticalGradient(
                              0f to Color.Transparent,
                              0.5f to Color.Black.copy(alpha = 0.34f),
                              1f to Color.Black.copy(alpha = 0.58f)
                          )
                  )
          ,
      )
  }

  internal val showControlsText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_show_controls), color = Color.White)
  }

  internal val liveMenuIconText: @Composable (RowScope.() -> Unit) = {
      Text(text = "☰", color = Color.White, fontSize = 24.sp)
  }

  internal val stopStationText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_stop_station))
  }

  internal val busyCancelText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }

  internal val rateActionText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.rate_action))
  }

  internal val rateDismissText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.rate_dismiss))
  }

  internal val rateTitleText: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.rate_title))
  }

  internal val rateMessageText: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.rate_message))
  }

  internal val connectingCancelText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }

  /**
   * Shows the same hist_title string as historyText, but without a receiver or the white color.
   */
  internal val historyTitleText: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.hist_title))
  }

  /**
   * The explicit color, 16 sp size and SemiBold weight override those carried by labelLarge,
   * because Text parameters take precedence over the style; right alignment only shows when the
   * text gets more width than it needs or wraps.
   */
  internal val changeRoleText: @Composable (() -> Unit) = {
      Text(
          text = stringResource(R.string.parent_change_role),
          modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
          color = Color(0xFF0E1A14),
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.Right,
          style = MaterialTheme.typography.labelLarge,
      )
  }

  /**
   * This label and the three after it fix the color to white instead of inheriting the local
   * content color.
   */
  internal val disconnectStationText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_disconnect_station), color = Color.White)
  }

  internal val settingsText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.settings_title), color = Color.White)
  }

  internal val historyText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.hist_title), color = Color.White)
  }

  internal val privacyText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.legal_privacy), color = Color.White)
  }

  internal val termsText: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.legal_terms), color = Color.White)
  }
}
