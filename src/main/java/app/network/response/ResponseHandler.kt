package app.network.response

import network.NetworkResult.ApiResult
import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * Turns what is not a success body into an [ApiResult]: a non-2xx response (its status and error
 * body, read with [converter]) or a failed call.
 */
interface ResponseHandler {
    /**
     * body may be null, and is a rebuilt copy that may already hold the status under the header
     * name.
     */
    fun <E, S> handleResponse(converter: Converter<ResponseBody, E>, statusCode: Int, body: ResponseBody?): ApiResult<E, S>

    fun <E, S> handleFailure(throwable: Throwable): ApiResult<E, S>
}
