package com.lanvino.common.threads

import com.lanvino.common.util.Log
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * One thread, named [name], that runs tasks in the order given, now or after a delay. A task that throws is logged
 * (a plain scheduled executor only keeps the error in the task's Future) and the thread goes on with the next one.
 */
class SingleThreadScheduledAndLoggedExecutor(private val name: String) :
    ScheduledThreadPoolExecutor(1, { runnable -> Thread(runnable, name).apply { isDaemon = true } }) {

    override fun afterExecute(r: Runnable?, t: Throwable?) {
        super.afterExecute(r, t)
        var error = t
        if (error == null && r is Future<*> && r.isDone && !r.isCancelled) {
            try {
                r.get()
            } catch (e: ExecutionException) {
                error = e.cause
            }
        }
        if (error != null) Log.fail(name, "task failed", error)
    }
}
