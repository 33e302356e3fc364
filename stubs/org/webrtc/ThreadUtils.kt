// Stand-in for Android's org.webrtc.ThreadUtils on the JVM: runs a task on a Handler's thread,
// ahead of what is queued there, and waits for it to finish.
package org.webrtc

import android.os.Handler
import java.util.concurrent.CountDownLatch

object ThreadUtils {
    @JvmStatic
    fun invokeAtFrontUninterruptibly(handler: Handler, runner: Runnable) {
        if (handler.looper.thread === Thread.currentThread()) return runner.run()
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        handler.postAtFrontOfQueue {
            try { runner.run() } catch (t: Throwable) { failure = t } finally { done.countDown() }
        }
        var interrupted = false
        while (true) {
            try { done.await(); break } catch (_: InterruptedException) { interrupted = true }
        }
        if (interrupted) Thread.currentThread().interrupt()
        failure?.let { throw RuntimeException(it) }
    }
}
