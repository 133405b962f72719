// Stand-in for the Anko library (org.jetbrains.anko): a small replacement written for this project,
// holding only the members of Anko that the app's code calls.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

/**
 * The receiver of a doAsync task, kept for uiThread.
 */
class AnkoAsyncContext<T>(val receiver: T)

private val asyncExecutor = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs task on a background thread; an exception it throws is logged.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    asyncExecutor.execute {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("Anko", "doAsync task failed", e)
        }
    }
}

/**
 * Posts f, given the doAsync receiver, to the main thread.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    mainHandler.post { f(receiver) }
}

/**
 * Runs f on the main thread: at once when already there, otherwise posted to it.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}
