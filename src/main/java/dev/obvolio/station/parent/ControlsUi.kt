/*
 * Draws two parent controls in Compose: a segmented capsule bar, where an accent pill slides
 * behind whichever segment is being pressed, and an outlined pill button. SegmentCapsule creates
 * one MutableInteractionSource per segment and passes each one to a SegmentCell. The capsule reads
 * the same pressed state to place and fade the pill, and the cell reads it to shrink and darken
 * its own content. A tap is reported only as an index through onSelect, and the capsule stores no
 * selection, so any lasting highlight comes from each segment's tinted flag. GhostPill stands
 * alone and picks its press scale and colors from active.
 */
package dev.obvolio.station.parent

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obvolio.station.ui.AccentColor
import dev.obvolio.station.ui.CardColor
import dev.obvolio.station.ui.ChipBorder
import dev.obvolio.station.ui.TextSecondary

/**
 * The shared accent, used for the sliding pill, tinted segment backgrounds and the pulse border on
 * untinted segments.
 */
private val DockActive = AccentColor
private val CapsuleDark = Color(0xFF0E1A14) // dark ink for the selected icon/label

/**
 * Segmented "capsule": one frosted pill of evenly-weighted segments. A sliding pill follows the
 * pressed segment, and each segment scales on press for a tactile feel.
 */
@Composable
internal fun SegmentCapsule(
    segments: List<CapsuleSegment>,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    // The sources are keyed on the segment count, so they are rebuilt only when that count
    // changes. Because the cells use these same sources, the capsule can see presses without any
    // gesture handling of its own.
    val sources = remember(segments.size) { List(segments.size) { MutableInteractionSource() } }
    BoxWithConstraints(modifier.fillMaxWidth().height(62.dp)) {
        // The 10dp taken off is the 5dp inset on each side, which matches the Row's horizontal
        // padding. For example, a 330dp capsule with 4 segments gives (330 - 10) / 4 = 80dp per
        // segment, and the height is 62 - 10 = 52dp.
        val segW = (maxWidth - 10.dp) / segments.size
        val segH = maxHeight - 10.dp
        // This is re-collected on every recomposition. indexOfFirst returns -1 when no segment is
        // pressed, and if several segments are pressed at once, the lowest index wins.
        val pressed = sources.map { it.collectIsPressedAsState().value }
        val pressedIndex = pressed.indexOfFirst { it }
        // Hold the last pressed index so the pill stays in place while it fades out on release.
        val pillIndex = remember { mutableStateOf(0) }
        // This state is written during composition, and only while a segment is pressed. Because
        // the value is kept on release, the pill fades out where it was instead of sliding back to
        // 0.
        if (pressedIndex >= 0) pillIndex.value = pressedIndex
        // The target starts at the same 5dp inset as the Row, so the pill lines up with its cell.
        // For index 2 with 80dp segments, the pill moves to 5 + 160 = 165dp.
        val pillOffset by animateDpAsState(
            5.dp + segW * pillIndex.value,
            spring(dampingRatio = 0.7f, stiffness = Spring.StiffnessMediumLow),
            label = "cap-pill",
        )
        // Only visible while a segment is pressed.
        val pillAlpha by animateFloatAsState(
            if (pressedIndex >= 0) 1f else 0f,
            tween(150),
            label = "cap-pill-alpha",
        )
        // The pill is drawn before the Row, so it sits underneath the segment content.
        Box(
            Modifier
                .fillMaxSize()
                .background(CardColor.copy(alpha = 0.78f), RoundedCornerShape(50))
                .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(50)),
        ) {
            // Sliding active pill.
            Box(
                Modifier
                    .offset(pillOffset, 5.dp)
                    .size(segW, segH)
                    .alpha(pillAlpha)
                    .background(DockActive, RoundedCornerShape(50)),
            )
            // Every cell gets weight(1f), so all widths are equal, which the pill's offset math
            // depends on.
            Row(
                Modifier.fillMaxSize().padding(horizontal = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                segments.forEachIndexed { index, segment ->
                    val source = sources[index]
                    // The lambda is remembered per onSelect and index, so each cell keeps the same
                    // onClick across recompositions unless one of those changes.
                    val onClick = remember(onSelect, index) { { onSelect(index) } }
                    SegmentCell(
                        segment = segment,
                        source = source,
                        onClick = onClick,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Draws one segment. Its own pressed state controls the scale and dark ink, while tinted adds a
 * lasting accent background that does not depend on presses.
 */
@Composable
private fun SegmentCell(
    segment: CapsuleSegment,
    source: MutableInteractionSource,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val pressed by source.collectIsPressedAsState()
    // Tactile: the pressed segment shrinks and springs back.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.92f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "cap-press",
    )
    // tinted and the pressed state are separate. A tinted segment stays dark-inked and filled even
    // when nothing is pressed.
    val tinted = segment.tinted
    Surface(
        onClick = onClick,
        modifier = modifier.scale(pressScale),
        shape = RoundedCornerShape(50),
        color = Color.Transparent,
        interactionSource = source,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The tint fill is drawn first, so it sits under the icon, the label and any pulse
            // border.
            if (tinted) Box(Modifier.matchParentSize().background(DockActive, RoundedCornerShape(50)))
            // Inactive segments use TextSecondary; only the active segment (pressed or tinted)
            // turns dark.
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = segment.desc },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // altIcon is used only when alt is set and altIcon is present; otherwise the
                // segment falls back to icon. The icon's own description is null because the
                // Column above merges its children and supplies segment.desc.
                Icon(
                    painterResource(if (segment.alt && segment.altIcon != null) segment.altIcon else segment.icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (pressed) CapsuleDark else if (tinted) CapsuleDark else TextSecondary,
                )
                Text(
                    segment.label,
                    fontSize = 8.sp, lineHeight = 9.sp, fontWeight = FontWeight.SemiBold,
                    color = if (pressed || tinted) CapsuleDark else TextSecondary, maxLines = 1,
                )
            }
            // The infinite transition exists only while pulse is true. The border alpha moves
            // between 0.25 and 0.85 over 1000ms, then reverses. A tinted segment gets a dark
            // border so it shows against its accent fill.
            if (segment.pulse) {
                val pulse = rememberInfiniteTransition(label = "rec-pulse")
                val a by pulse.animateFloat(
                    0.25f, 0.85f,
                    animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
                    label = "rec-pulse-alpha",
                )
                Box(
                    Modifier
                        .matchParentSize()
                        .border(1.dp, (if (tinted) CapsuleDark else DockActive).copy(alpha = a), RoundedCornerShape(50)),
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Ghost pill: an outlined parent action.
// ---------------------------------------------------------------------------

@Composable
internal fun GhostPill(
    text: String,
    active: Boolean,
    @DrawableRes icon: Int? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each GhostPill has its own interaction source, which drives a 0.95 press scale through a
    // medium-stiffness spring.
    val source = remember { MutableInteractionSource() }
    val pressed = source.collectIsPressedAsState().value
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = spring(stiffness = Spring.StiffnessMedium),
        label = "ghost-press",
    )
    // active selects one color for the text and icon and a matching custom border. Otherwise the
    // text uses the other shade and the border falls back to ChipBorder.
    val color = Color(if (active) 0xFFEF9A9A else 0xFFCFD3DA)
    Surface(
        onClick = onClick,
        modifier = modifier.scale(pressScale),
        shape = RoundedCornerShape(50),
        color = Color.Transparent,
        border = BorderStroke(1.dp, if (active) Color(0xFF7A3B3B) else ChipBorder),
        interactionSource = source,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The text gets a 6dp start gap only when an icon is present. Without an icon, the
            // centered Row keeps the text truly centered.
            if (icon != null) Icon(painterResource(icon), null, modifier = Modifier.size(14.dp), tint = color)
            Text(text, color = color, textAlign = TextAlign.Center, maxLines = 1, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = if (icon != null) 6.dp else 0.dp))
        }
    }
}
