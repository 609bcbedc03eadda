/*
 * Adapts a plain function to a LiveData Observer and forwards each value to it. Equality and hash
 * come from the wrapped function, so two wrappers of the same function compare equal.
 */
package com.belnolor.comicmaker

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val function: (Any?) -> Unit ) : Observer<Any?>, FunctionAdapter {


    override fun onChanged(value: Any?) {
        // Forward the observed value to the wrapped function
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            functionDelegate == other.functionDelegate
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun getFunctionDelegate(): Function<*> = function


}
