/*
 * Builds the parent settings screen in Compose as a scrolling column of card sections, one for
 * alarm options and one for language. Alarm values are read once from ParentSettings into
 * remembered state. Each change updates that state and writes ParentSettings, so the controls and
 * the stored values stay in step. Quiet-hour times are edited in a dialog that shows only while
 * its picking flag is true, and its callback stores the chosen "HH:mm" text and clears the flag.
 * Picking a language stores it through Locales and recreates the activity.
 */
package dev.obvolio.station.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.obvolio.station.Locales
import dev.obvolio.station.R
import dev.obvolio.station.ui.BigTypography
import dev.obvolio.station.ui.BgColor
import dev.obvolio.station.ui.CardColor
import dev.obvolio.station.ui.DarkScheme
import dev.obvolio.station.ui.TextSecondary

/**
 * Parent settings: alert vibration, quiet hours and an in-app language
 * picker (see [Locales]).
 */
@Composable
fun ParentSettingsScreen(activity: ParentActivity) {
    // The theme wraps the whole screen, so every MaterialTheme.typography lookup below, including
    // those in Section and SettingsRow, resolves against BigTypography.
    MaterialTheme(colorScheme = DarkScheme, typography = BigTypography) {
        Box(Modifier.fillMaxSize().background(BgColor)) {
            // The column scrolls so the sections stay reachable when they are taller than the
            // screen. statusBarsPadding keeps the title row out from under the status bar.
            Column(
                Modifier.fillMaxSize().statusBarsPadding()
                    .padding(horizontal = 24.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_title),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold)
                    // The weighted spacer takes all the free width, which pushes the close button
                    // to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    // Closing does not finish the activity; it only sets the activity's
                    // settingsShown flag to false.
                    TextButton(onClick = { activity.settingsShown.value = false }) {
                        Text(stringResource(R.string.close))
                    }
                }

                Spacer(Modifier.height(8.dp))
                AlarmsSection()
                Spacer(Modifier.height(12.dp))
                GeneralSection(activity)
                Spacer(Modifier.height(16.dp))

                // The version text is a literal string passed as the format argument of
                // version_label, so it does not follow the build's own version.
                Text(
                    stringResource(R.string.version_label, "1.1.5"),
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(12.dp)
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws a rounded card with a secondary-coloured title, followed by the caller's content in the
 * same padded column.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = CardColor,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = TextSecondary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/**
 * The label takes all remaining width via weight(1f), so trailing sits flush at the end. When
 * onClick is null, no clickable modifier is added, so the row gets no tap handling or ripple.
 */
@Composable
private fun SettingsRow(label: String, trailing: @Composable () -> Unit, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth()
            .height(48.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        trailing()
    }
}

@Composable
private fun AlarmsSection() {
    val context = LocalContext.current
    // Because of remember, these values are read from ParentSettings only on first composition.
    // Stored values changed elsewhere are not seen until this section leaves composition and comes
    // back.
    var vibration by remember { mutableStateOf(ParentSettings.alertVibration(context)) }
    var quietEnabled by remember { mutableStateOf(ParentSettings.quietEnabled(context)) }
    var quietFrom by remember { mutableStateOf(ParentSettings.quietFrom(context)) }
    var quietTo by remember { mutableStateOf(ParentSettings.quietTo(context)) }
    var pickingFrom by remember { mutableStateOf(false) }
    var pickingTo by remember { mutableStateOf(false) }

    Section(stringResource(R.string.settings_alarms)) {
        // Each switch updates local state first so it redraws at once, then writes the same value
        // through ParentSettings.
        SettingsRow(
            label = stringResource(R.string.settings_vibration),
            trailing = {
                Switch(checked = vibration, onCheckedChange = {
                    vibration = it
                    ParentSettings.setAlertVibration(context, it)
                })
            }
        )
        SettingsRow(
            label = stringResource(R.string.settings_quiet),
            trailing = {
                Switch(checked = quietEnabled, onCheckedChange = {
                    quietEnabled = it
                    ParentSettings.setQuietEnabled(context, it)
                })
            }
        )
        // The from/to rows and the hint exist only while quiet hours are on. Turning the switch
        // off hides them but leaves the stored times as they are.
        if (quietEnabled) {
            SettingsRow(
                label = stringResource(R.string.settings_quiet_from),
                trailing = { Text(quietFrom, color = Color.White) },
                onClick = { pickingFrom = true }
            )
            SettingsRow(
                label = stringResource(R.string.settings_quiet_to),
                trailing = { Text(quietTo, color = Color.White) },
                onClick = { pickingTo = true }
            )
            Text(
                stringResource(R.string.settings_quiet_hint),
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // The dialogs sit outside Section and are driven only by the picking flags. The callback runs
    // on confirm, cancel and outside dismiss alike; on cancel it gets the unchanged value, stores
    // it again and clears the flag, so the flag always drops.
    TimePickerDialog(pickingFrom, quietFrom, stringResource(R.string.settings_quiet_from)) {
        quietFrom = it
        ParentSettings.setQuietFrom(context, it)
        pickingFrom = false
    }
    TimePickerDialog(pickingTo, quietTo, stringResource(R.string.settings_quiet_to)) {
        quietTo = it
        ParentSettings.setQuietTo(context, it)
        pickingTo = false
    }
}

/** Time picker for an "HH:mm" value; dismissing hands back the current value unchanged. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickerDialog(show: Boolean, current: String, title: String, onPick: (String) -> Unit) {
    // The early return comes before rememberTimePickerState, so the picker state is created anew
    // each time the dialog opens and starts from the current stored time.
    if (!show) return
    // Falls back to 22:00 when the stored value can't be parsed
    val minutes = ParentSettings.parseHhMm(current, 22 * 60)
    // Minutes since midnight are split into hour and minute. For example, "07:30" gives 450, so 7
    // and 30, and the fallback 1320 gives 22 and 0.
    val state = rememberTimePickerState(minutes / 60, minutes % 60, is24Hour = true)
    // Tapping outside or pressing back counts as cancel. Confirm formats zero-padded, so hour 7,
    // minute 5 becomes "07:05".
    AlertDialog(
        onDismissRequest = { onPick(current) },
        confirmButton = {
            TextButton(onClick = { onPick("%02d:%02d".format(state.hour, state.minute)) }) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = { onPick(current) }) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = { Text(title) },
        text = { TimePicker(state) }
    )
}

/** Radio list of languages; selecting one applies it via [Locales] and recreates the activity. */
@Composable
private fun GeneralSection(activity: ParentActivity) {
    val context = LocalContext.current
    val current = Locales.current(context) // "" = follow system
    Section(stringResource(R.string.settings_general)) {
        Text(stringResource(R.string.lang_label), style = MaterialTheme.typography.bodyMedium)
        // The system option is selected when the stored locale is empty, and choosing it writes ""
        // to follow the system again.
        LanguageOption(
            label = stringResource(R.string.lang_system),
            selected = current.isEmpty()
        ) {
            // Recreating the activity makes the string resources load again under the newly stored
            // locale. Selecting the option that is already chosen still recreates.
            Locales.set(context, "")
            activity.recreate()
        }
        // These labels are literals rather than resources, so each language keeps its own name
        // whatever locale is active.
        LanguageOption(label = "Русский", selected = current == "ru") {
            Locales.set(context, "ru")
            activity.recreate()
        }
        LanguageOption(label = "English", selected = current == "en") {
            Locales.set(context, "en")
            activity.recreate()
        }
    }
}

@Composable
private fun LanguageOption(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(44.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio button and the whole row share one handler, so tapping either one applies the
        // language.
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 4.dp))
    }
}
