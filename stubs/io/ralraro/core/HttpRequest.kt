/* Stand-in for the outside library io.ralraro.core (HTTP request): written from this project's callers, called members only. */
package io.ralraro.core

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.net.URLDecoder

/** An HTTP request; the path holds no query string, which lives in queryParams. */
data class HttpRequest(
    val method: String? = null,
    val path: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
    val queryParams: QueryParameters = QueryParameters(),
    val formFields: Map<String, String> = emptyMap(),
    val multiPartFormData: List<MultiPartContentValue> = emptyList(),
    val metadata: RequestMetadata = RequestMetadata(),
) {
    fun getHeader(name: String): String? = headers.getCaseInsensitive(name)?.value

    fun updateBody(body: Value): HttpRequest = copy(body = body)

    fun updateHeader(name: String, value: String): HttpRequest =
        copy(headers = headers.filterKeys { !it.equals(name, ignoreCase = true) } + (name to value))

    fun updateQueryParam(name: String, value: String): HttpRequest =
        copy(queryParams = QueryParameters(queryParams.paramPairs.filter { it.first != name } + (name to value)))

    /** Sets the path; a query string in it ("/orders?limit=5") goes into queryParams. */
    fun updatePath(path: String): HttpRequest {
        val pathOnly = path.substringBefore('?')
        if (!path.contains('?')) return copy(path = pathOnly)
        return copy(path = pathOnly, queryParams = QueryParameters(queryParams.paramPairs + parseQueryString(path.substringAfter('?'))))
    }

    fun toLogString(prefix: String = ""): String {
        val query = queryParams.paramPairs.joinToString("&") { "${it.first}=${it.second}" }.let { if (it.isEmpty()) "" else "?$it" }
        val lines = listOf("${method ?: ""} ${path ?: ""}$query") +
            headers.map { "${it.key}: ${it.value}" } +
            formFields.map { "${it.key}=${it.value}" } +
            multiPartFormData.map { "part ${it.name}: ${it.content.toStringLiteral()}" } +
            (if (body == NoBodyValue) emptyList() else listOf("", body.toStringLiteral()))
        return lines.joinToString(System.lineSeparator()) { prefix + it }
    }

    fun toJSON(): JSONObjectValue = JSONObjectValue(buildMap {
        method?.let { put("method", StringValue(it)) }
        path?.let { put("path", StringValue(it)) }
        if (queryParams.paramPairs.isNotEmpty()) put("query", JSONObjectValue(queryParams.asValueMap()))
        if (headers.isNotEmpty()) put("headers", JSONObjectValue(headers.mapValues { StringValue(it.value) }))
        if (formFields.isNotEmpty()) put("form-fields", JSONObjectValue(formFields.mapValues { StringValue(it.value) }))
        if (body != NoBodyValue) put("body", body)
    })
}

/** The names of the request's headers and query parameters that carry credentials of its security schemes. */
data class RequestMetadata(val securityHeaderNames: Set<String> = emptySet(), val securityQueryParamNames: Set<String> = emptySet())

/** The query parameters of a request, in order; a name may repeat. */
data class QueryParameters(val paramPairs: List<Pair<String, String>> = emptyList()) {
    constructor(map: Map<String, String>) : this(map.toList())

    fun getValues(name: String): List<String> = paramPairs.filter { it.first == name }.map { it.second }

    fun containsKey(name: String): Boolean = paramPairs.any { it.first == name }

    /** One value per name: a string, or an array of strings where the name repeats. */
    fun asValueMap(): Map<String, Value> = paramPairs.groupBy({ it.first }, { it.second }).mapValues { (_, values) ->
        values.singleOrNull()?.let { StringValue(it) } ?: JSONArrayValue(values.map { StringValue(it) })
    }
}

/** One part of a multipart/form-data body. */
data class MultiPartContentValue(
    val name: String,
    val content: Value,
    val specifiedContentType: String? = null,
    val contentEncoding: String? = null,
    val filename: String? = null,
)

fun parseQueryString(query: String): List<Pair<String, String>> =
    query.split("&").filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

fun Map<String, String>.getCaseInsensitive(name: String): Map.Entry<String, String>? =
    entries.firstOrNull { it.key.equals(name, ignoreCase = true) }
