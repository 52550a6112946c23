package app.network.response

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import network.NetworkResult
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Call adapter for the calls that return a [NetworkResult]: such a call never fails. A 2xx body
 * becomes a [NetworkResult.Value] (an empty one is Unit for a Unit call); any other status goes to
 * [responseHandler] with its error body, into which the status is written under [headerName] when
 * the body is a JSON object; a thrown exception goes to [responseHandler] as a failure.
 */
class ResponseAdapterFactory(
    private val responseHandler: ResponseHandler,
    private val headerName: String,
) : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try the next adapter factory for other return types.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        // E.g. Call<NetworkResult<ApiError, Payment>>: index 0 is ApiError, index 1 is Payment.
        val resultType = getParameterUpperBound(0, returnType)
        if (getRawType(resultType) != NetworkResult::class.java || resultType !is ParameterizedType) return null
        // Reads error bodies as the E type; responseType below makes Retrofit convert success
        // bodies to S.
        val errorConverter = retrofit.responseBodyConverter<Any?>(getParameterUpperBound(0, resultType), annotations)
        return ResultCallAdapter<Any?, Any?>(getParameterUpperBound(1, resultType), errorConverter)
    }

    private inner class ResultCallAdapter<E, S>(
        private val successType: Type,
        private val errorConverter: Converter<ResponseBody, E>,
    ) : CallAdapter<S, Call<NetworkResult<E, S>>> {
        override fun responseType(): Type = successType

        override fun adapt(call: Call<S>): Call<NetworkResult<E, S>> = ResultCall(call, successType, errorConverter)
    }

    private inner class ResultCall<E, S>(
        private val delegate: Call<S>,
        private val successType: Type,
        private val errorConverter: Converter<ResponseBody, E>,
    ) : Call<NetworkResult<E, S>> {

        override fun enqueue(callback: Callback<NetworkResult<E, S>>) {
            delegate.enqueue(object : Callback<S> {
                override fun onResponse(call: Call<S>, response: Response<S>) {
                    // Always handed on as a success, so the caller's onFailure is never called.
                    callback.onResponse(this@ResultCall, Response.success(toResult(response)))
                }

                override fun onFailure(call: Call<S>, t: Throwable) {
                    // Network and conversion failures become results too.
                    callback.onResponse(this@ResultCall, Response.success(responseHandler.handleFailure<E, S>(t)))
                }
            })
        }

        override fun execute(): Response<NetworkResult<E, S>> = Response.success(
            try {
                // Failures from execute, IOException included, are caught too, so synchronous
                // calls never throw.
                toResult(delegate.execute())
            } catch (t: Throwable) {
                responseHandler.handleFailure(t)
            }
        )

        @Suppress("UNCHECKED_CAST")
        private fun toResult(response: Response<S>): NetworkResult<E, S> {
            // A 2xx with no body is a success only for a Unit call, e.g. an empty 204 reply.
            val body = response.body() ?: (Unit as S).takeIf { successType == Unit::class.java }
            return if (response.isSuccessful && body != null) {
                NetworkResult.Value(body)
            } else {
                // Gets every non-2xx, and a bodiless 2xx of a call that is not Unit.
                responseHandler.handleResponse(errorConverter, response.code(), withStatus(response.errorBody(), response.code()))
            }
        }

        /**
         * The error body with the status added under [headerName]; a body that is no JSON object is
         * handed on as it came.
         */
        private fun withStatus(body: ResponseBody?, statusCode: Int): ResponseBody? {
            // string() reads and closes the body, so a new body must be built to hand on.
            val text = body?.string() ?: return null
            val json = try {
                JsonParser.parseString(text) as? JsonObject
            } catch (e: RuntimeException) {
                null
            }
            // E.g. {"code":"X"} with status 404 gains a headerName entry set to 404.
            json?.addProperty(headerName, statusCode)
            return ResponseBody.create(body.contentType(), json?.toString() ?: text)
        }

        /**
         * Clones the delegate, since one Retrofit call can run only once.
         */
        override fun clone(): Call<NetworkResult<E, S>> = ResultCall(delegate.clone(), successType, errorConverter)

        override fun isExecuted(): Boolean = delegate.isExecuted

        override fun cancel() = delegate.cancel()

        override fun isCanceled(): Boolean = delegate.isCanceled

        override fun request(): Request = delegate.request()

        override fun timeout(): Timeout = delegate.timeout()
    }
}
