package com.lanvino.common.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import org.threeten.bp.Duration
import java.util.concurrent.TimeUnit

/**
 * Where work runs: background work goes, in order, to one worker thread (failures are logged there); foreground work
 * to the main thread; work that needs a Looper (e.g. creating a PhoneStateListener) to a thread of its own with one.
 */
object ThreadExecutors {
    private val worker = SingleThreadScheduledAndLoggedExecutor("ThreadExecutors-worker")
    private val looperThreadHandler by lazy {
        Handler(HandlerThread("ThreadExecutors-looper").apply { start() }.looper)
    }

    @JvmStatic fun scheduleWork(work: Runnable) = worker.execute(work)

    @JvmStatic fun scheduleWorkWithDelay(delay: Duration, work: Runnable) {
        worker.schedule(work, delay.toMillis(), TimeUnit.MILLISECONDS)
    }

    @JvmStatic fun scheduleForegroundWork(work: Runnable) {
        Handler(Looper.getMainLooper()).post(work)
    }

    @JvmStatic fun scheduleOnThreadWithLooper(work: Runnable) {
        looperThreadHandler.post(work)
    }
}
