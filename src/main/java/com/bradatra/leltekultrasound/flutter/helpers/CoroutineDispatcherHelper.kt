/*
 * Lets Java code run Runnables on Dispatchers.IO, either through an Executor or directly, with
 * each dispatch given a fresh standalone Job.
 */
package com.bradatra.leltekultrasound.flutter.helpers

import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class CoroutineDispatcherHelper {
    companion object {
        @JvmStatic fun getIoExecutor() = Executor { Dispatchers.IO.dispatch(Job(), it) }

        @JvmStatic fun runOnThread(r: Runnable) = Dispatchers.IO.dispatch(Job(), r)
    }
}
