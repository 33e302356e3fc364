package dev.obvolio.station.debug

import android.content.Context
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * DebugLog — собственный, всегда доступный лог внутри приложения.
 *
 * DebugLog хранит последние события в кольцевом буфере (и пишет в
 * лог-файл с ротацией), а отдельный обработчик непойманных исключений
 * сохраняет стек падения в файл, откуда его можно прочитать позже.
 */
object DebugLog {
    private const val CAPACITY = 1000
    private const val MAX_LOG_BYTES = 1_000_000L
    private val buffer = ArrayDeque<String>(CAPACITY)
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private var logFile: java.io.File? = null
    private var logWriter: java.io.BufferedWriter? = null

    private var crashFile: java.io.File? = null

    fun d(tag: String, message: String) = record("D", tag, message, null)
    fun i(tag: String, message: String) = record("I", tag, message, null)
    fun w(tag: String, message: String, error: Throwable? = null) = record("W", tag, message, error)
    fun e(tag: String, message: String, error: Throwable? = null) = record("E", tag, message, error)

    /** Ставит глобальный обработчик непойманных исключений. */
    fun installCrashHandler(context: Context) {
        crashFile = java.io.File(context.filesDir, "debug-crash.txt")
        // The file log is opened before the handler goes in, so a later crash record also lands in
        // obvolio.log.
        initFileLog(context)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before it is replaced, so the crash still reaches it;
        // it is called last, after the report is written.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            record("E", "crash", "uncaught on ${thread.name}", throwable)
            try {
                crashFile?.appendText(
                    "${time.format(Date())} ${thread.name}: " +
                        Log.getStackTraceString(throwable) + "\n",
                )
            } catch (_: Throwable) {
                // не получилось сохранить — всё равно продолжаем штатное падение
            }
            // Отдаём дальше стандартному обработчику: приложение завершится как обычно.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Стек сохранённого падения, если он был. */
    fun crashReport(): String? {
        // An empty crash file counts as no report.
        val file = crashFile?.takeIf { it.exists() && it.length() > 0 } ?: return null
        return file.readText()
    }

    fun clearCrashReport() {
        crashFile?.delete()
    }

    /** Актуальный лог-файл. */
    fun logFile(): java.io.File? = logFile

    /** Строки из предыдущего и АКТУАЛЬНОГО лог-файла, не больше [limit] последних. */
    fun fileLines(limit: Int): List<String> {
        val current = logFile ?: return emptyList()
        val rotated = java.io.File(current.parentFile ?: return emptyList(), "obvolio.log.1")
        // The rotated file comes first, so lines stay oldest-to-newest and takeLast keeps the
        // newest; a negative limit throws.
        return (listOf(rotated, current).filter { it.exists() }
            .flatMap { it.readLines() })
            .takeLast(limit)
    }

    @Synchronized
    fun lines(): List<String> = buffer.toList()

    @Synchronized
    fun clear() {
        buffer.clear()
        try {
            logWriter?.flush()
            logWriter?.close()
        } catch (_: Throwable) {
        }
        // The writer is cleared before the files are deleted, so if reopening fails, later records
        // skip the file instead of using a closed writer.
        logWriter = null
        logFile?.delete()
        logFile?.parentFile?.let { java.io.File(it, "obvolio.log.1").delete() }
        if (logFile != null) {
            try {
                logWriter = java.io.BufferedWriter(java.io.FileWriter(logFile, true))
                // record is synchronized on the same object, which this thread already holds, so
                // the re-entrant call does not block.
                i("log", "=== журнал очищен ===")
            } catch (_: Throwable) {
            }
        }
    }

    private fun initFileLog(context: Context) {
        try {
            val dir = java.io.File(context.filesDir, "logs").apply { mkdirs() }
            val file = java.io.File(dir, "obvolio.log")
            // Ротация при старте: больше ~1 МБ — старый файл уезжает в .1.
            if (file.exists() && file.length() > MAX_LOG_BYTES) {
                // Delete the old .1 first, since File.renameTo does not reliably overwrite an
                // existing target.
                java.io.File(dir, "obvolio.log.1").delete()
                file.renameTo(java.io.File(dir, "obvolio.log.1"))
            }
            logFile = file
            logWriter = java.io.BufferedWriter(java.io.FileWriter(file, true))
            i("log", "=== новая сессия приложения ===")
        } catch (_: Exception) {
            // лог-файл необязателен — кольцевой буфер работает и без него
            logWriter = null
        }
    }

    @Synchronized
    private fun record(level: String, tag: String, message: String, error: Throwable?) {
        // Example: "12:03:04.567 E/net: timeout — IOException: reset". The full stack trace goes
        // only to logcat and the crash file.
        val line = "${time.format(Date())} $level/$tag: $message" +
            (error?.let { " — ${it.javaClass.simpleName}: ${it.message}" } ?: "")
        // Drop the oldest line before adding, so the buffer never exceeds CAPACITY: the 1001st
        // event evicts the first.
        if (buffer.size == CAPACITY) buffer.removeFirst()
        buffer.addLast(line)
        try {
            when (level) {
                "E" -> Log.e(LOGCAT_TAG, "$tag: $message", error)
                "W" -> Log.w(LOGCAT_TAG, "$tag: $message", error)
                else -> Log.i(LOGCAT_TAG, "$tag: $message", error)
            }
        } catch (_: Throwable) {
            // logcat недоступен — кольцо работает и без него
        }
        try {
            logWriter?.apply {
                write(line)
                newLine()
                flush() // каждое событие наружу сразу — выживаем при жёстком падении
            }
        } catch (_: Throwable) {
        }
    }

    private const val LOGCAT_TAG = "Obvolio"
}
