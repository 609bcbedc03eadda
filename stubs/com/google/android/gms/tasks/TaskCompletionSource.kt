// Stand-in for play-services tasks' TaskCompletionSource (not served here): the side that
// completes a Task, used by the other stand-ins from their background threads.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    val task: Task<T> = Task()

    fun setResult(result: T) = task.finish(result, null)

    fun setException(exception: Exception) = task.finish(null, exception)
}
