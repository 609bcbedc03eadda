// Stand-in for play-services tasks' Tasks (not served here): a Task that is already complete.
package com.google.android.gms.tasks

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().apply { setResult(result) }.task
}
