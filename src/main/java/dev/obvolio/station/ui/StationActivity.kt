/*
 * Defines a dark Material 3 colour scheme and an enlarged typography, then three small composables
 * styled with fixed colour constants: a pulsing live badge, a round tappable button and a labelled
 * setting chip. The badge and chip take text styles from MaterialTheme.typography, so they only
 * pick up BigTypography when a caller wraps them in a MaterialTheme that uses it. Their colours
 * are read straight from the constants rather than from the scheme, so they stay the same under
 * any theme.
 */
package dev.obvolio.station.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obvolio.station.R

// Dark palette: black background with a single accent colour.
val BgColor = Color(0xFF000000)
val CardColor = Color(0xFF171A21)
val AccentColor = Color(0xFF7FDDB8)
val TextSecondary = Color(0xFF9AA0AC)
val ChipBorder = Color(0xFF262B35)

/**
 * Primary and secondary both map to the accent, and surface equals background, so surfaces show no
 * tint against the page; any role not passed here keeps the darkColorScheme default.
 */
val DarkScheme = darkColorScheme(
    primary = AccentColor,
    onPrimary = Color(0xFF0A130E),
    secondary = AccentColor,
    onSecondary = Color(0xFF0A130E),
    background = BgColor,
    onBackground = Color.White,
    surface = BgColor,
    onSurface = Color.White,
    surfaceVariant = CardColor,
    onSurfaceVariant = TextSecondary,
    outline = TextSecondary,
)

// Default Material typography with every font size scaled by 1.25 and every line height by 1.2.
private val typography = Typography()

/**
 * For example, a style of 16 sp with a 24 sp line height becomes 20 sp with a 28.8 sp line height.
 */
val BigTypography = Typography(
    displayLarge = typography.displayLarge.grow(),
    displayMedium = typography.displayMedium.grow(),
    displaySmall = typography.displaySmall.grow(),
    headlineLarge = typography.headlineLarge.grow(),
    headlineMedium = typography.headlineMedium.grow(),
    headlineSmall = typography.headlineSmall.grow(),
    titleLarge = typography.titleLarge.grow(),
    titleMedium = typography.titleMedium.grow(),
    titleSmall = typography.titleSmall.grow(),
    bodyLarge = typography.bodyLarge.grow(),
    bodyMedium = typography.bodyMedium.grow(),
    bodySmall = typography.bodySmall.grow(),
    labelLarge = typography.labelLarge.grow(),
    labelMedium = typography.labelMedium.grow(),
    labelSmall = typography.labelSmall.grow(),
)

/**
 * Only size and line height change; weight, letter spacing and the other attributes are kept by
 * copy, so letter spacing does not scale with the larger text.
 */
private fun TextStyle.grow(): TextStyle =
    copy(
        fontSize = fontSize * 1.25f,
        lineHeight = lineHeight * 1.2f,
    )

@Composable
fun LiveBadge(viewers: Int) {
    // The transition runs for as long as the badge stays in composition.
    val transition = rememberInfiniteTransition(label = "live-pulse")
    // Alpha moves from 0.35 to 1 over 850 ms and back again, so one full pulse takes 1700 ms; the
    // value is read during composition, so the badge recomposes on every frame.
    val dotAlpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(850), RepeatMode.Reverse),
        label = "dot",
    )
    // RoundedCornerShape(50) rounds by 50 percent of the height, which gives a pill outline.
    Surface(
        shape = RoundedCornerShape(50),
        color = Color(0xFF132019),
        border = BorderStroke(1.dp, Color(0xFF274434)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(AccentColor.copy(alpha = dotAlpha)),
            )
            Spacer(Modifier.width(8.dp))
            // Any positive count picks the plural text, for example 3 gives the form for 3 filled
            // with 3; zero or a negative count falls back to the plain live label.
            val label =
                if (viewers > 0) {
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument.
                    pluralStringResource(R.plurals.viewers_watching, viewers, viewers)
                } else {
                    stringResource(R.string.live_badge)
                }
            Text(
                text = label,
                color = AccentColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * The button is a fixed 46 dp circle whatever the text, and its 22 sp font ignores the theme
 * typography.
 */
@Composable
fun CircleAction(text: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick, shape = CircleShape, color = CardColor,
        border = BorderStroke(1.dp, ChipBorder),
    ) {
        Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
            Text(text, color = Color.White, fontSize = 22.sp)
        }
    }
}

@Composable
fun SettingChip(label: String, value: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Surface, so the caller sets the chip's width and position.
    Surface(
        onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp), color = CardColor,
        border = BorderStroke(1.dp, ChipBorder),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Text(label, color = TextSecondary, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(2.dp))
            // The value is kept to one line, and any longer text is cut at the edge.
            Text(value, color = Color.White, maxLines = 1, style = MaterialTheme.typography.titleSmall)
        }
    }
}
