// Stand-in for play-services tasks' Task (not served here): a result that arrives once, from any
// thread; its listeners are called on the main thread, also those added after it completed.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor() {
    private val lock = Any()
    private var complete = false
    private var value: T? = null
    private var error: Exception? = null
    private val listeners = mutableListOf<OnCompleteListener<T>>()

    val isComplete: Boolean
        get() = synchronized(lock) { complete }

    val isSuccessful: Boolean
        get() = synchronized(lock) { complete && error == null }

    /** The value when successful, otherwise null. */
    val result: T?
        get() = synchronized(lock) { value }

    /** The failure when completed without success, otherwise null. */
    val exception: Exception?
        get() = synchronized(lock) { error }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        val completeNow = synchronized(lock) {
            if (!complete) listeners += listener
            complete
        }
        if (completeNow) deliver(listener)
        return this
    }

    internal fun finish(result: T?, failure: Exception?) {
        val waiting = synchronized(lock) {
            check(!complete) { "Task is already complete" }
            complete = true
            value = result
            error = failure
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { deliver(it) }
    }

    private fun deliver(listener: OnCompleteListener<T>) {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
    }
}
