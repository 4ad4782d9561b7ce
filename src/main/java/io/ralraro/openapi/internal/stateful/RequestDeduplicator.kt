/*
 * Collapses concurrent identical outbound requests into a single call of send and shares its
 * response with the other callers. A coarse dedupe key covers the request key, the security
 * credentials and the parsed body. The first caller with that key registers a future in inFlight
 * and sends. Later callers wait on that future and reuse its response only when a finer
 * fingerprint also matches; otherwise they call fallback. Every key is a length-prefixed canonical
 * string hashed with SHA-256, and entries that completed successfully are never removed here, so
 * later calls with the same key keep reusing the cached response.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.MultiPartContentValue
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap

internal class RequestDeduplicator {
    /**
     * Maps each dedupe key to the future of the one caller that owns the send for that key.
     */
    private val inFlight = ConcurrentHashMap<String, CompletableFuture<CachedResponse>>()

    fun execute(
        requestKey: String,
        request: HttpRequest,
        requestBody: Value,
        send: () -> HttpResponse,
        fallback: () -> HttpResponse
    ): HttpResponse {
        return executeWithScope(requestKey, request, requestBody, scope = null, send, fallback)
    }

    fun executeWithScope(
        requestKey: String,
        request: HttpRequest,
        requestBody: Value,
        scope: String?,
        send: () -> HttpResponse,
        fallback: () -> HttpResponse
    ): HttpResponse {
        // The fingerprint is broader than dedupeKey, which ignores path, method, query and
        // headers. Two requests with the same body but different paths therefore share a slot, and
        // this fingerprint decides whether the response can be reused.
        val fingerprint = fingerprint(requestKey, request, scope)
        val dedupeKey = sha256Hex(
            encodeParts(
                listOf(
                    requestKey,
                    request.securityKey(),
                    requestBody.serializeForCanonicalKey()
                )
            )
        )

        val future = CompletableFuture<CachedResponse>()
        // putIfAbsent is atomic, so exactly one caller per key gets null and sends, and every
        // other caller receives that caller's future.
        val existing = inFlight.putIfAbsent(dedupeKey, future)

        if (existing != null) {
            val reused: CachedResponse = try {
                // join blocks until the owner completes. A failure arrives wrapped in
                // CompletionException and is unwrapped, so waiters see the same throwable the
                // owner saw.
                existing.join()
            } catch (exception: CompletionException) {
                throw exception.cause ?: exception
            }

            // A cached response is reused only when the full request fingerprint matches.
            return if (reused.fingerprint == fingerprint) {
                reused.response
            } else {
                // fallback runs outside the map, so these mismatched calls are not deduplicated
                // with each other.
                fallback()
            }
        }

        return try {
            val response = send()
            future.complete(CachedResponse(fingerprint, response))
            response
        } catch (throwable: Throwable) {
            // The future is failed first so that waiters are released with the error. The
            // two-argument remove drops the entry only if it still maps to this future, which lets
            // a later call send afresh.
            future.completeExceptionally(throwable)
            inFlight.remove(dedupeKey, future)
            throw throwable
        }
    }

    private fun fingerprint(requestKey: String, request: HttpRequest, scope: String?): String {
        val canonical = encodeParts(
            listOf(
                requestKey,
                request.method.orEmpty().uppercase(),
                request.path.orEmpty(),
                request.queryParams.paramPairs
                    .sortedWith(compareBy({ it.first }, { it.second }))
                    .let { pairs -> encodeParts(pairs.flatMap { listOf(it.first, it.second) }) },
                request.body.serializeForCanonicalKey(),
                request.formFields
                    .toSortedMap()
                    .let { fields -> encodeParts(fields.flatMap { listOf(it.key, it.value) }) },
                request.multiPartFormData
                    .map { it.toCanonicalPart() }
                    .let(::encodeParts),
                request.otherHeadersForFingerprint(scope),
                request.securityKey()
            )
        )
        return sha256Hex(canonical)
    }

    private fun HttpRequest.otherHeadersForFingerprint(scope: String?): String {
        // These headers change on every call and would split otherwise identical requests.
        // Security headers are left out because securityKey already covers them as hashes.
        val excluded = setOf("date", "x-request-id", "x-correlation-id", "traceparent", "tracestate")
        val securityHeaders = metadata.securityHeaderNames.map { it.lowercase() }.toSet()

        val filtered = headers.entries
            .filter { (name, _) ->
                if (name.equals(scope, ignoreCase = true)) return@filter false
                val lowered = name.lowercase()
                lowered !in excluded && lowered !in securityHeaders
            }
            .map { (name, value) -> name.lowercase() to value }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .flatMap { listOf(it.first, it.second) }

        return encodeParts(filtered)
    }

    private fun HttpRequest.securityKey(): String {
        // Only the first header whose name matches is used. An absent header and an empty one
        // produce the same entry.
        val securityHeaderKeys = metadata.securityHeaderNames
            .map { it.lowercase() }
            .sorted()
            .map { name ->
                val value = headers.entries.firstOrNull { (headerName, _) ->
                    headerName.equals(name, ignoreCase = true)
                }?.value.orEmpty()
                "header:$name:${sha256Hex(value)}"
            }

        // Query names are matched case-sensitively, unlike headers. A repeated parameter
        // contributes one sorted entry per value.
        val securityQueryKeys = metadata.securityQueryParamNames
            .sorted()
            .flatMap { name ->
                queryParams.paramPairs
                    .filter { it.first == name }
                    .map { "query:$name:${sha256Hex(it.second)}" }
                    .sorted()
            }

        return encodeParts((securityHeaderKeys + securityQueryKeys))
    }

    private fun MultiPartContentValue.toCanonicalPart(): String {
        return encodeParts(
            listOf(
                name,
                content.serializeForCanonicalKey(),
                specifiedContentType.orEmpty(),
                contentEncoding.orEmpty(),
                filename.orEmpty()
            )
        )
    }

    /**
     * Object keys are sorted, so key order does not matter, while array order does. Type tags keep
     * the string "1" distinct from the number 1.
     */
    private fun Value.serializeForCanonicalKey(): String = when (this) {
        is JSONObjectValue -> encodeParts(
            listOf("object") + jsonObject.toSortedMap().flatMap { (key, value) ->
                listOf(key, value.serializeForCanonicalKey())
            }
        )

        is JSONArrayValue -> encodeParts(listOf("array") + list.map { it.serializeForCanonicalKey() })
        is StringValue -> encodeParts(listOf("string", string))
        is NumberValue -> {
            val text = number.toString()
            // For example, 1.50 and 1.5 both become "1.5", and 100 stays "100" through
            // toPlainString. Text that BigDecimal cannot parse is kept as it is.
            val normalized = runCatching { BigDecimal(text).stripTrailingZeros().toPlainString() }.getOrElse { text }
            encodeParts(listOf("number", normalized))
        }
        is BooleanValue -> encodeParts(listOf("boolean", booleanValue.toString()))
        is BinaryValue -> encodeParts(listOf("binary", byteArray.hashBytesHex()))
        NullValue -> encodeParts(listOf("null"))
        else -> encodeParts(listOf(this::class.java.name, toStringLiteral()))
    }

    // Length-prefixes each part so the concatenation stays unambiguous.
    private fun encodeParts(parts: List<String>): String {
        // For example, ["ab","c"] encodes as "2:ab1:c" and ["a","bc"] as "1:a2:bc", so the two
        // lists cannot collide.
        return buildString {
            parts.forEach { part ->
                append(part.length)
                append(':')
                append(part)
            }
        }
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    private fun ByteArray.hashBytesHex(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(this)
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * The fingerprint is stored alongside the response so that waiters can check it against their
     * own request before reusing the response.
     */
    private data class CachedResponse(
        val fingerprint: String,
        val response: HttpResponse
    )
}
