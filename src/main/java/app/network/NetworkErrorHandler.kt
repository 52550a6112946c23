/*
 * Maps HTTP results and thrown errors to ApiResult values. For a response, status 401 yields
 * Unauthorized; any other status has its body converted with the supplied converter, and an empty,
 * null or unconvertible body yields ErrorResult carrying the fixed message. Failures are
 * classified by exception type.
 */
package app.network

import network.NetworkResult.ApiResult
import app.network.response.ResponseHandler
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.IOException
import java.net.SocketTimeoutException

class NetworkErrorHandler(private val badResponseMessage: String) : ResponseHandler {

    override fun <E, S> handleResponse(converter: Converter<ResponseBody, E>, statusCode: Int, body: ResponseBody?): ApiResult<E, S> =
            if (statusCode != 401) {
                try {
                    convertBody(body, converter)
                } catch (ex: ConversionException) {
                    ApiResult.ErrorResult(badResponseMessage)
                }
            } else {
                ApiResult.Unauthorized()
            }

    override fun <E, S> handleFailure(throwable: Throwable): ApiResult<E, S> {
        // Order matters: SocketTimeoutException is an IOException, so it must be checked first to
        // be reported as a timeout.
        return when (throwable) {
            is SocketTimeoutException -> {
                ApiResult.Failure.FailureKind.timeout()
            }
            is IOException -> {
                ApiResult.Failure.FailureKind.network()
            }
            else -> {
                ApiResult.Failure.FailureKind.unknown()
            }
        }
    }

    private fun <E, S> convertBody(body: ResponseBody?, converter: Converter<ResponseBody, E>): ApiResult.Success<E, S> {
        if (body == null || body.contentLength() == 0L) {
            throw ConversionException()
        }

        // Any converter exception, or a null result, becomes ConversionException, which
        // handleResponse turns into ErrorResult.
        val errorBody = try {
            converter.convert(body) ?: throw ConversionException()
        } catch (multipleExceptions: Exception) {
            throw ConversionException()
        }

        return ApiResult.Success(errorBody)
    }

    class ConversionException : RuntimeException()

}
