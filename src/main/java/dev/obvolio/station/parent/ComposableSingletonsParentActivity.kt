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
import dev.obvolio.station.ui.TextSecondary as textSecondary

/**
 * These vals hold fixed composable content, so each slot reuses one lambda instance. None capture
 * state, so the text changes only with string resources and the locale.
 */
object `ComposableSingletons$ParentActivityKt` {
  internal val `lambda$-1791631905`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_scan_qr), fontSize = 18.sp)
  }

  /**
   * The glyph is a literal rather than a string resource, so it is the same in every locale.
   * `lambda$1529042370` renders the same content, but it is a separate value, so editing one
   * leaves the other unchanged.
   */
  internal val `lambda$957978998`: @Composable (RowScope.() -> Unit) = {
      Text(text = "☰", color = Color.White, fontSize = 24.sp)
  }

  internal val `lambda$1745200598`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_forget))
  }

  /**
   * Several vals render parent_cancel identically. They are separate values, so changing this one
   * does not change the others.
   */
  internal val `lambda$-1646846120`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }

  /**
   * There is no RowScope receiver, so this fits plain composable slots. The escaped surrogate pair
   * forms one character and must stay together, because splitting it gives invalid UTF-16.
   */
  internal val `lambda$-846288360`: @Composable (() -> Unit) = {
      Text(text = "\uD83D\uDDD1", color = textSecondary, fontSize = 18.sp)
  }

  internal val `lambda$-765974382`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_retry_now))
  }

  internal val `lambda$151129545`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_scan_again))
  }

  internal val `lambda$1694166509`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }

  internal val `lambda$-797698188`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_retry_now))
  }

  internal val `lambda$-449210062`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_scan_again))
  }

  /**
   * The 210 dp box fades from transparent at the top to 34% black at the midpoint (105 dp) and 58%
   * black at the bottom. It shows and hides with the enclosing AnimatedVisibility.
   */
  internal val `lambda$2053028743`: @Composable (AnimatedVisibilityScope.() -> Unit) =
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

  internal val `lambda$318715442`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_show_controls), color = Color.White)
  }

  internal val `lambda$1529042370`: @Composable (RowScope.() -> Unit) = {
      Text(text = "☰", color = Color.White, fontSize = 24.sp)
  }

  internal val `lambda$805887306`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_stop_station))
  }

  internal val `lambda$-1915916212`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }

  internal val `lambda$1788112065`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.rate_action))
  }

  internal val `lambda$1857759939`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.rate_dismiss))
  }

  internal val `lambda$-1523125688`: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.rate_title))
  }

  internal val `lambda$-1488301751`: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.rate_message))
  }

  internal val `lambda$-1454673125`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_cancel))
  }

  internal val `lambda$-2023863884`: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.hist_title))
  }

  /**
   * The explicit size, weight and color override labelLarge, which supplies only the remaining
   * attributes. Right alignment, unlike End, stays right in right-to-left locales. The leading FF
   * makes the color opaque.
   */
  internal val `lambda$1634705920`: @Composable (() -> Unit) = {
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

  internal val `lambda$-779675918`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.parent_disconnect_station), color = Color.White)
  }

  internal val `lambda$-1599146519`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.settings_title), color = Color.White)
  }

  internal val `lambda$1458962730`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.hist_title), color = Color.White)
  }

  internal val `lambda$222104683`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.legal_privacy), color = Color.White)
  }

  internal val `lambda$-1014753364`: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.legal_terms), color = Color.White)
  }
}
