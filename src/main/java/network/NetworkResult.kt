package network

import repository.core.IoReason

/**
 * Outcome of a gateway call as the Retrofit call adapter hands it over: [Value] holds the body of
 * a 2xx response with type S; every other outcome is an [ApiResult], where only [ApiResult.Success]
 * carries a value, the parsed error body of type E.
 */
sealed class NetworkResult<E, S> {

    class Value<E, S>(val value: S) : NetworkResult<E, S>()

    /**
     * Sealed like its parent: a when that covers Value and these four leaves needs no else branch.
     */
    sealed class ApiResult<E, S> : NetworkResult<E, S>() {

        /**
         * A non-2xx response whose error body parsed.
         */
        class Success<E, S>(val value: E) : ApiResult<E, S>()

        /**
         * A 401 response, whatever its body.
         */
        class Unauthorized<E, S> : ApiResult<E, S>()

        /**
         * A non-2xx response with an empty or unparseable body.
         */
        class ErrorResult<E, S>(val message: String) : ApiResult<E, S>()

        /**
         * The call itself failed (timeout, network or anything else thrown).
         */
        class Failure<E, S>(val reason: IoReason) : ApiResult<E, S>() {

            /**
             * A nested object, so calls read Failure.FailureKind.timeout().
             */
            object FailureKind {
                /**
                 * The type arguments come from the call site, e.g. a NetworkResult<Err, Body>
                 * expected there.
                 */
                fun <E, S> timeout(): Failure<E, S> = Failure(IoReason.Timeout)

                fun <E, S> network(): Failure<E, S> = Failure(IoReason.Network)

                fun <E, S> unknown(): Failure<E, S> = Failure(IoReason.Unknown)
            }
        }
    }
}
