/*
 * Keeps StationActivity's label lambdas as fields, each resolving a string resource or literal
 * when composed. RowScope-receiver fields fit row-content slots such as button bodies;
 * receiverless ones fit plain composable slots.
 */
package dev.obvolio.station.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.obvolio.station.R

/**
 * Compose functional-type singletons for [StationActivity], held once so the same
 * lambda instances are reused on every composition.
 */
object ComposableSingletonsStationActivity {
    /**
     * stringResource is read during composition, so labels follow the current locale.
     */
    internal val refreshButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.refresh)) }
    internal val systemLanguageText: @Composable () -> Unit = { Text(stringResource(R.string.lang_system)) }
    /**
     * Language names are literals, so each shows in its own language whatever locale is active.
     */
    internal val russianText: @Composable () -> Unit = { Text("Русский") }
    internal val englishText: @Composable () -> Unit = { Text("English") }
    /**
     * Limits the label to one line, so longer translations are cut rather than wrapped.
     */
    internal val stopStreamingButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.stop_streaming), maxLines = 1) }
    /**
     * Explicit white overrides the content colour the enclosing slot would supply.
     */
    internal val contactUsButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.contact_us), color = Color.White) }
    internal val legalPrivacyText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.legal_privacy), color = Color.White) }
    internal val legalTermsText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.legal_terms), color = Color.White) }
    internal val menuIconText: @Composable RowScope.() -> Unit =
        { Text("☰", color = Color.White, fontSize = 24.sp) }
    internal val contactOkText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.contact_ok)) }
    internal val contactSendText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.contact_send)) }
    /**
     * Takes the platform's cancel string, so its translation comes from the system, not app
     * resources.
     */
    internal val cancelText: @Composable RowScope.() -> Unit =
        { Text(stringResource(android.R.string.cancel)) }
    internal val contactUsText: @Composable () -> Unit = { Text(stringResource(R.string.contact_us)) }
}
