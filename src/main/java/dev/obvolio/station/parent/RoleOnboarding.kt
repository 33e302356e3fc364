/*
 * Shows a scrollable screen with a headline, each string in HOW_LINES as a body paragraph, and a
 * full-width button that hands control back to the caller through onDone.
 */
package dev.obvolio.station.parent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.obvolio.station.R

/**
 * The list order is the order the lines appear on screen, so adding, removing or reordering an
 * entry changes the screen with no other edit.
 */
private val HOW_LINES = listOf(
    R.string.how_line1, R.string.how_line2, R.string.how_line3, R.string.how_line4,
    R.string.how_line5, R.string.how_line6, R.string.how_line7, R.string.how_line8,
    R.string.how_line9, R.string.how_line10, R.string.how_line11, R.string.how_line12,
)

/** Как это работает: двенадцать шагов и кнопка «Продолжить». */
@Composable
fun RoleOnboarding(onDone: () -> Unit) {
    // Padding comes after verticalScroll, so the 24dp inset scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(stringResource(R.string.how_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        // Each line is followed by an 8dp gap, so the last line gets 8dp plus the 16dp below it,
        // 24dp in all before the button.
        HOW_LINES.forEach {
            Text(stringResource(it), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(16.dp))
        // The screen keeps no state of its own, so every tap calls onDone again and the caller
        // decides what follows.
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsRoleOnboarding.doneText,
        )
    }
}
