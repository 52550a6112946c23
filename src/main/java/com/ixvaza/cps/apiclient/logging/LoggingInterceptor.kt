/*
 * Logs each HTTP exchange that passes through an OkHttp chain in two places: a compact Request or
 * Response record appended to the shared NetworkMessageLogger, and a nested entry in a buffered
 * Info-level log context that lists headers and body. The request is recorded before the call
 * proceeds. The response is recorded afterwards from a peeked copy of its buffered source, so the
 * body stays readable downstream. Credential header values are redacted only in the log context
 * entries.
 */
package com.ixvaza.cps.apiclient.logging

import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel

import java.io.IOException
import java.nio.charset.Charset

import okhttp3.Interceptor

import okio.Buffer

class LoggingInterceptor(
    private val networkMessageLogger: NetworkMessageLogger,
    aLogContextFactory: LogContextFactory
) : Interceptor {
    private val UTF8: Charset = Charset.forName("UTF-8")
    private val mLogger: BufferedLogContext = aLogContextFactory.createForLevel(
        name = TAG,
        LogLevel.Info
    )
    /**
     * Byte cap for request bodies copied into the log and for response bytes pre-buffered from the
     * source, set at one million bytes.
     */
    private val MAX_BUFFER_SIZE = 1000000L

    private companion object {
        const val TAG = "LoggingInterceptor"
        val CREDENTIAL_HEADERS = setOf("authorization", "proxy-authorization", "cookie", "set-cookie")
    }

    /**
     * The check ignores case: "Authorization" lowercases to "authorization", so its value is
     * logged as "<redacted>".
     */
    private fun headerLogValue(name: String, value: String): String =
        if (name.lowercase() in CREDENTIAL_HEADERS) "<redacted>" else value

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val headers = chain.request().headers()

        val requestBody = request.body()
        val buffer = Buffer()
        if (requestBody != null) {
            // A body whose declared length reaches the cap is replaced by a placeholder text. An
            // unknown length of -1 passes this check, so that body is copied in full.
            if (requestBody.contentLength() < MAX_BUFFER_SIZE) {
                requestBody.writeTo(buffer)
            } else {
                buffer.write("body too long...".toByteArray(Charsets.UTF_8))
            }
        }
        val requestBodyType = requestBody?.contentType()
        // Takes the charset from the body's content type and falls back to UTF-8 when there is no
        // body, no type or no charset.
        val requestCharset = requestBodyType?.charset(UTF8) ?: UTF8
        val requestLogText = Request(
            url = request.url().toString(),
            body = buffer.clone().readString(requestCharset),
            method = request.method()
        )
        networkMessageLogger.log(requestLogText)

        mLogger.start("Intercept ${requestLogText.url}") {
            for (index in 0 until headers.size()) {
                withChild {
                    logMessage("with header: ${headers.name(index)} ${headerLogValue(headers.name(index), headers.value(index))}")
                }
            }

            withChild {
                logMessage("with body: ${requestLogText.body}")
            }
        }

        val response: okhttp3.Response
        // A failed call is logged and then rethrown, so the caller still sees the exception and no
        // Response record is stored.
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            mLogger.logMessage("<-- HTTP FAILED: $e")
            throw e
        }

        val responseBody = response.body()
        val responseHeaders = response.headers()
        val source = responseBody?.source()
        if (source != null) {
            // Pulls up to the cap into the source's buffer without consuming it, so the clone
            // below reads those bytes while the caller can still read the whole body.
            source.request(MAX_BUFFER_SIZE)
        }
        val responseBuffer = source?.buffer()
        val contentType = responseBody?.contentType()
        // Without a response content type the request charset is used
        var charset: Charset? = requestCharset
        if (contentType != null) {
            charset = contentType.charset(UTF8)
        }
        // Bodies of unknown length (-1) or zero length produce neither a Response record nor a log
        // entry, as with a chunked reply.
        if (responseBody != null && responseBody.contentLength() > 0) {
            val responseLogText = Response(
                url = response.request().url().toString(),
                httpCode = response.code(),
                body = responseBuffer?.clone()!!.readString(charset!!)
            )
            networkMessageLogger.log(responseLogText)
            mLogger.start("Intercept ${responseLogText.url}") {
                for (index in 0 until responseHeaders.size()) {
                    withChild {
                        logMessage("with header: ${responseHeaders.name(index)} ${headerLogValue(responseHeaders.name(index), responseHeaders.value(index))}")
                    }
                }

                withChild {
                    logMessage("with httpCode: ${responseLogText.httpCode}")
                }

                withChild {
                    logMessage("with response body: ${responseLogText.body}")
                }
            }

        }

        return response
    }

}
