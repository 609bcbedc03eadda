// Stand-in for play-services tasks' OnCompleteListener (not served here): called on the main
// thread once its Task completes.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
