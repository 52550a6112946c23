/*
 * Sealed result type with three cases: Loading, Error holding an E, and Success holding a T.
 */
package operation

sealed class Operation<E, T> {
  open class Error<E, T>(val error: E) : Operation<E, T>() {
    fun getValue(): E {
      return error
    }

    override fun toString(): String {
      return "Operation Error: $error"
    }
  }

  open class Success<E, T>(private val value: T) : Operation<E, T>() {
    fun getValue(): T {
      return value
    }

    override fun toString(): String {
      return "Operation Success: $value"
    }

    /**
     * A Success whose value is Unit, for operations that complete without a payload.
     */
    class EmptySuccess<E> : Success<E, Unit>(Unit)
  }

  class Loading<E, T> : Operation<E, T>() {
    override fun toString(): String {
      return "Operation Loading"
    }
  }
}
