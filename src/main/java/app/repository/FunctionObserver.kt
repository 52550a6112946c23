package app.repository

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Observer that forwards every change of a LiveData to a callback function.
 */

class FunctionObserver<T>(private val callback: (T) -> Unit) :
    Observer<T>, FunctionAdapter {

    /**
     * Called when the data is changed.
     * @param t  The new data
     */
    override fun onChanged(t: T) {
        callback(t)
    }

    /**
     * Retrieves the functional dependant
     * @return the delegate of the Functional
     */
    override val functionDelegate = callback

    /**
     * Is equal to another object if it is an [Observer] and a [FunctionAdapter]
     * and the function delegates are equal
     * @param other object to be compared with
     * @return true if they are equal
     */
    override fun equals(other: Any?): Boolean {
        // Equality ignores the concrete class: any Observer that is a FunctionAdapter with an
        // equal delegate matches, so LiveData treats wrappers of one lambda as the same observer.
        if (other !is Observer<*> || other !is FunctionAdapter) {
            return false
        }
        return functionDelegate == other.functionDelegate
    }

    /**
     * Returns a hash code value for the object.
     */
    override fun hashCode(): Int {
        // Hashes the delegate to stay consistent with equals.
        return functionDelegate.hashCode()
    }

}
