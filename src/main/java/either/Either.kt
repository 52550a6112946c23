/*
 * Models a result as either a Failure holding a left value or a Success holding a right value.
 * Because the base is sealed, a when over it can cover both cases without an else. Each subclass
 * compares and hashes only its payload, so two separately built Success(1) instances are equal and
 * share a hash code.
 */
package either

sealed class Either<out A, out B> {

    class Success<B>(val right: B) : Either<Nothing, B>() {
        val hasValue: Boolean = true
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Success<*>) return false
            // Generic types are erased at runtime, so this cast cannot fail, and only the payloads
            // are compared.
            @Suppress("UNCHECKED_CAST") val that = other as Success<B>
            if (right != that.right) return false
            return true
        }

        override fun hashCode(): Int {
            // A null payload hashes to 0 instead of throwing.
            return right?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Either.Right($right)"
        }

        companion object {
            /**
             * Shared instance that wraps Unit, for results that carry no value.
             */
            val unit: Either<*, *> = Success(Unit)
        }
    }

    class Failure<A>(val left: A) : Either<A, Nothing>() {
        val hasValue: Boolean = true
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Failure<*>) return false
            @Suppress("UNCHECKED_CAST") val that = other as Failure<A>
            if (left != that.left) return false
            return true
        }

        override fun hashCode(): Int {
            return left?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Either.Left($left)"
        }

        companion object {
            val unit: Either<*, *> = Failure(Unit)
        }
    }

    val isLeft: Boolean get() = this is Failure<*>
    val isRight: Boolean get() = this is Success<*>

    override fun toString(): String = when (this) {
        is Failure<*> -> "Either.Left($left)"
        is Success<*> -> "Either.Right($right)"
    }

    companion object

}
