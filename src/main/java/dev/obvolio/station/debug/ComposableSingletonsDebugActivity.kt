/*
 * Holds four composable lambdas that render the debug screen's Close, Clear, Send and Copy all
 * labels as Text from string resources. Each is a RowScope extension, so it fits a Row-based
 * content slot such as a button's.
 */
package dev.obvolio.station.debug

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import dev.obvolio.station.R

/**
 * ComposableSingletonsDebugActivity — авто-кеш composable-лямбд без параметров.
 * Содержимое кнопок отладочного экрана (Clear/Copy all/Send/Close).
 */
internal object ComposableSingletonsDebugActivity {
    /**
     * As an object field, each lambda is built once and the same instance is reused on every
     * recomposition.
     */
    val closeText: @Composable RowScope.() -> Unit = @Composable {
        // stringResource resolves against the current configuration, so the label follows the
        // app's locale.
        Text(stringResource(R.string.debug_close))
    }
    val clearText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.debug_clear))
    }
    val sendText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.debug_send))
    }
    val copyAllText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.debug_copy_all))
    }
}
