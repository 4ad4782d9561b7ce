/*
 * Downloads a specification with one blocking HTTP GET and returns the body as UTF-8 text.
 * Failures become LintServerException3 errors or timeout exceptions. The body is read with a byte
 * cap, and the decoded text is then checked against a code-point cap. Failures from inside
 * runBlocking are sorted by walking their cause chain in a fixed order.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ralraro.commons.net.createHttpClient
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import java.io.IOException
import java.net.URI
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

class SpecFetcher(
    private val timeout: Duration = Duration.ofSeconds(10),
    private val allowRedirects: Boolean = true,
    private val maxCodePoints: Int = 25 * 1024 * 1024,
) {
    /**
     * With redirects off, the client stops at the 3xx response, so fetch can reject it as
     * SPEC_URL_NOT_ALLOWED.
     */
    private val httpClient: HttpClient = createHttpClient().let { client ->
        if (allowRedirects) client else client.config { followRedirects = false }
    }

    // A UTF-8 code point takes at most four bytes.
    private val maxBytes: Long = maxCodePoints.toLong() * BYTES_PER_CODE_POINT

    /**
     * Throws LintServerException3 for a bad status, an oversize body or an I/O failure,
     * HttpTimeoutException on a timeout, and CancellationException on an interrupt.
     */
    fun fetch(uri: URI): String {
        val content = try {
            runBlocking {
                val response = httpClient.get(uri.toString()) {
                    timeout { requestTimeoutMillis = timeout.toMillis() }
                }
                val statusCode = response.status.value
                // A 3xx maps to Forbidden only when redirects are off; when they are on, any 3xx
                // that still arrives here becomes a BadGateway fetch failure.
                if (statusCode !in 200..299) {
                    val redirectNotAllowed = !allowRedirects && statusCode in 300..399
                    throw LintServerException3(
                        status = if (redirectNotAllowed) HttpStatusCode.Forbidden else HttpStatusCode.BadGateway,
                        errorCode = if (redirectNotAllowed) LintServerErrorCode.SPEC_URL_NOT_ALLOWED else LintServerErrorCode.SPEC_FETCH_FAILED,
                        message = if (redirectNotAllowed) "Specification URL redirects are not allowed." else "Specification could not be fetched.",
                        statusCode = statusCode,
                    )
                }
                // With the default limits, maxBytes is 104,857,600, so at most 104,857,601 bytes
                // are buffered before the check.
                response.bodyAsChannel().readBoundedText(maxBytes)
            }
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag before the exception is turned into a
            // CancellationException that keeps it as its cause.
            Thread.currentThread().interrupt()
            throw CancellationException("Specification fetch interrupted.").apply { initCause(interrupted) }
        } catch (cause: Exception) {
            // This is a lazy sequence over the exception and each nested cause, so every check
            // below walks it again from the top.
            val failureChain = generateSequence<Throwable>(cause, Throwable::cause)
            // Timeouts are checked first, so a timeout wrapped in an IOException still surfaces as
            // HttpTimeoutException.
            failureChain.filterIsInstance<HttpTimeoutException>().firstOrNull()?.let { throw it }
            // Ktor's request timeout is converted to the JDK HttpTimeoutException, so callers see
            // a single timeout type.
            failureChain.filterIsInstance<HttpRequestTimeoutException>().firstOrNull()?.let { requestTimeout ->
                throw HttpTimeoutException(requestTimeout.message).apply { initCause(requestTimeout) }
            }
            if (failureChain.any { it is SizeLimitException }) throw tooLargeError()
            // Other I/O errors keep the first IOException in the chain as their cause.
            failureChain.filterIsInstance<IOException>().firstOrNull()?.let { throw fetchFailure(it) }
            // Anything unmatched propagates unchanged.
            throw cause
        }
        // The byte cap alone admits, for example, 30,000,000 ASCII bytes, which are 30,000,000
        // code points and exceed the default 26,214,400.
        if (content.codePointCount(0, content.length) > maxCodePoints) throw tooLargeError()
        return content
    }

    private fun fetchFailure(cause: Throwable): LintServerException3 =
        LintServerException3(
            status = HttpStatusCode.BadGateway,
            errorCode = LintServerErrorCode.SPEC_FETCH_FAILED,
            message = "Specification could not be fetched.",
            cause = cause,
        )

    private fun tooLargeError(): LintServerException3 =
        LintServerException3(
            status = HttpStatusCode.UnprocessableEntity,
            errorCode = LintServerErrorCode.SPEC_TOO_LARGE,
            message = "The fetched specification exceeds the limit of $maxCodePoints Unicode code points.",
        )

    // Reads one byte past the limit so that an oversized body can be detected.
    private suspend fun ByteReadChannel.readBoundedText(limit: Long): String =
        readRemaining(limit + 1).use {
            // Exactly limit bytes passes; limit+1 remaining proves the body is larger than
            // allowed.
            if (it.remaining > limit) throw SizeLimitException()
            it.readText(Charsets.UTF_8)
        }

    /**
     * Marker with no message that carries the byte-limit breach out of runBlocking to the catch
     * block in fetch.
     */
    private class SizeLimitException : RuntimeException()

    private companion object {
        const val BYTES_PER_CODE_POINT = 4L
    }
}
