/*
 * Shows the app's debug log as a scrollable, colour-coded list and lets the user clear, copy,
 * share or close it. A counter that ticks every second is the key for the list, so the list is
 * rebuilt from DebugLog on each tick. Each rebuild puts the previous session's crash dump first,
 * then the log file lines, then the current session's live buffer. When the number of lines
 * changes, the list jumps to the last line. Sharing hands the log file to other apps as a content
 * URI through FileProvider under the AUTHORITY constant.
 */
package dev.obvolio.station.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import dev.obvolio.station.Locales
import dev.obvolio.station.R
import kotlinx.coroutines.delay

/**
 * Экран просмотра/выгрузки журнала. Содержит кнопки:
 *
 *  - Очистить        → чистит журнал и дамп падения
 *  - Копировать всё  → буфер обмена
 *  - Отправить файл  → share-sheet через FileProvider
 *  - Назад           → завершает активити
 */
class DebugActivity : ComponentActivity() {

    // оборачивает базовый контекст в выбранную локаль
    override fun attachBaseContext(newBase: Context) {
        // Resources read later through getString in this activity come from the context passed
        // here.
        super.attachBaseContext(Locales.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the handler is in place before any UI is built.
        DebugLog.installCrashHandler(this)

        setContent {
            // Период перезагрузки списка — чтобы подтягивать новые строки,
            // если активити ещё открыта когда приложение пишет логи.
            val tickKey = remember { mutableIntStateOf(0) }
            // Starts once when the content enters composition and is cancelled when it leaves.
            // Because the counter is bumped before the first delay, the list is rebuilt right away
            // and then about once a second.
            LaunchedEffect(Unit) {
                while (true) {
                    tickKey.intValue++
                    delay(1_000)
                }
            }
            // Keyed on the tick, so this block runs again on every tick and after Clear. With a
            // 3-line crash dump the list is the crash header, 3 lines, the journal separator, the
            // file lines, the live-buffer marker and the live lines, in that order.
            val lines = remember(tickKey.intValue) {
                // что видно в «Отладке»: дамп прошлого падения, затем файл
                // логов, потом живой буфер текущей сессии.
                val log = DebugLog.fileLines(1000)
                val crash = DebugLog.crashReport()
                // Without a crash report nothing is placed before the file lines. The live-buffer
                // marker is still added.
                val head: List<String> = if (crash != null) {
                    listOf("=== ПАДЕНИЕ прошлой сессии ===") + crash.lines() +
                        listOf("=== журнал ===")
                } else emptyList()
                head + log +
                    listOf("=== живой буфер текущей сессии ===") + DebugLog.lines()
            }
            val listState = rememberLazyListState()
            // Keyed on size, so an equal-size rebuild does not scroll and a user who scrolled up
            // stays put. Going from 50 to 52 lines scrolls to index 51.
            LaunchedEffect(lines.size) {
                if (lines.isNotEmpty()) listState.scrollToItem(lines.size - 1)
            }

            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Bumping the tick rebuilds the list at once instead of waiting for
                            // the next one-second tick.
                            Button(onClick = {
                                DebugLog.clear()
                                DebugLog.clearCrashReport()
                                tickKey.intValue++
                            }, content = ComposableSingletonsDebugActivity.clearText)
                            // Copies the lines from the current composition, including the section
                            // marker lines.
                            Button(onClick = { copyAll(lines) }, content = ComposableSingletonsDebugActivity.copyAllText)
                            Button(onClick = { shareLog() }, content = ComposableSingletonsDebugActivity.sendText)
                            Button(onClick = { finish() }, content = ComposableSingletonsDebugActivity.closeText)
                        }
                        LazyColumn(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            state = listState,
                        ) {
                            items(lines.size) { idx ->
                                val line = lines[idx]
                                // The first match wins, so a line containing both " E/" and " W/"
                                // is shown in the error colour. All other lines get the default
                                // green.
                                val color = when {
                                    line.contains(" E/") -> Color(0xFFFF8A80)
                                    line.contains(" W/") -> Color(0xFFFFD54F)
                                    else -> Color(0xFFC8E6C9)
                                }
                                Text(
                                    text = line,
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    color = color,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun copyAll(lines: List<String>) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Lines are joined with newlines. The toast count is lines.size, so it includes the marker
        // lines.
        cm.setPrimaryClip(ClipData.newPlainText("obvolio-log", lines.joinToString("\n")))
        Toast.makeText(this, getString(R.string.debug_copied, lines.size), Toast.LENGTH_SHORT).show()
    }

    private fun shareLog() {
        val file = DebugLog.logFile()
        // With no log file there is nothing to share, so only the toast is shown.
        if (file == null) {
            Toast.makeText(this, getString(R.string.debug_no_log), Toast.LENGTH_SHORT).show()
            return
        }
        // FileProvider — отдаём content://, share-target прочитает через него.
        runCatching {
            val uri: Uri = FileProvider.getUriForFile(this, AUTHORITY, file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant, the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, getString(R.string.debug_send)))
        }.onFailure {
            Toast.makeText(this, getString(R.string.debug_no_log), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Must match the authority of a FileProvider declared for this app, or getUriForFile
         * throws and the failure toast is shown.
         */
        private const val AUTHORITY = "dev.obvolio.station.logs"
    }
}
