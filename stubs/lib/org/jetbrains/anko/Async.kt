/*
 * Stand-in for Anko's async helpers (org.jetbrains.anko, anko-commons), which no registry serves.
 * doAsync and doAsyncResult run a task on a shared pool of background threads and return its
 * Future; the task gets an AnkoAsyncContext that holds only a weak reference to the receiver, and
 * uiThread hands a block back to the main looper while that receiver is still there (and, for an
 * Activity, not finishing).
 */
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/** What a background task sees: a weak reference to the object that started it. */
class AnkoAsyncContext<T> internal constructor(internal val weakRef: WeakReference<T>)

/**
 * Growing pool of daemon threads: tasks may block on other tasks (doAsyncResult { }.get() inside
 * doAsync), so a fixed-size pool could deadlock.
 */
private val asyncExecutor: ExecutorService = run {
    val count = AtomicInteger()
    Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-async-" + count.incrementAndGet()).apply { isDaemon = true }
    }
}

/**
 * Runs [task] on a background thread. A task that throws has its stack trace printed, and the
 * returned Future holds the exception; the pool thread goes on serving other tasks.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return asyncExecutor.submit(Callable {
        try {
            context.task()
        } catch (t: Throwable) {
            t.printStackTrace()
            throw t
        }
    })
}

/** Runs [task] on a background thread; get() on the Future gives its value or its exception. */
fun <T, R> T.doAsyncResult(task: AnkoAsyncContext<T>.() -> R): Future<R> {
    val context = AnkoAsyncContext(WeakReference(this))
    return asyncExecutor.submit(Callable { context.task() })
}

/**
 * Runs [f] with the receiver on the main thread: at once when already there, else posted to the
 * main looper. Returns false, and runs nothing, when the receiver is gone or is a finishing
 * Activity; an Activity that starts finishing before the posted block runs is skipped too.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (receiver is Activity && receiver.isFinishing) return false
    val mainLooper = Looper.getMainLooper()
    if (Looper.myLooper() == mainLooper) {
        f(receiver)
    } else {
        Handler(mainLooper).post {
            if (!(receiver is Activity && receiver.isFinishing)) f(receiver)
        }
    }
    return true
}
