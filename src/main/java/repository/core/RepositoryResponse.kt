/*
 * Models the outcome of a repository request as either a success carrying data or one of four
 * error kinds: authentication, a typed request error, a response message, or an I/O reason.
 * mapError rewrites only the error type parameter by rebuilding each case. Equality rules differ
 * from case to case, so comparing two responses depends on which kind they are.
 */
package repository.core

sealed class RepositoryResponse<out E : Any, out S : Any> {

    /**
     * Converts the error of a failed request with [function]; every other response keeps its content.
     */
    suspend fun <EOut : Any> mapError(function: suspend (E) -> EOut): RepositoryResponse<EOut, S> =
        when (this) {
            is Success -> Success<EOut, S>(data)
            is Error -> when (this) {
                is Error.Authentication -> Error.Authentication<EOut, S>()
                is Error.RequestError -> Error.RequestError<EOut, S>(function(error))
                is Error.ResponseError -> Error.ResponseError<EOut, S>(message)
                is Error.IoError -> Error.IoError<EOut, S>(reason)
            }
        }

    sealed class Error<E : Any, S : Any> : RepositoryResponse<E, S>() {

        class ResponseError<E : Any, S : Any>(
            val message: String?,
        ) : Error<E, S>() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ResponseError<*, *>) return false

                if (message != other.message) return false

                return true
            }

            override fun hashCode(): Int {
                // For a null message, Kotlin's nullable hashCode gives 0, which agrees with equals
                // treating two nulls as equal.
                return message.hashCode()
            }

            override fun toString(): String = "RepositoryResponse.Error.Response: $message"
        }

        class IoError<E : Any, S : Any>(
            val reason: IoReason,
        ) : Error<E, S>() {

            companion object;

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is IoError<*, *>) return false

                // Reasons are compared by identity, so two IoErrors are equal only when they share
                // the same IoReason instance.
                return reason === other.reason
            }

            override fun hashCode(): Int {
                return reason.hashCode()
            }

            override fun toString(): String = "RepositoryResponse.Error.IO: $reason"
        }

        /**
         * With no equals override, two distinct Authentication instances compare unequal.
         */
        class Authentication<E : Any, S : Any> : Error<E, S>() {

            override fun toString(): String = "RepositoryResponse.Error.Authentication"
        }

        class RequestError<E : Any, S : Any>(
            val error: E,
        ) : Error<E, S>() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is RequestError<*, *>) return false

                if (error != other.error) return false

                return true
            }

            override fun hashCode(): Int {
                return error.hashCode()
            }

            override fun toString(): String = "RepositoryResponse.Error.Request: $error"
        }
    }

    /**
     * Open and without an equals override, so successes compare by identity rather than by their
     * data.
     */
    open class Success<E : Any, S : Any>(
        val data: S,
    ) : RepositoryResponse<E, S>() {

        override fun toString(): String = "RepositoryResponse.Success: $data"
    }
}
