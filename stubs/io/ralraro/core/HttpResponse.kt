/* Stand-in for the outside library io.ralraro.core (HTTP response): written from this project's callers, called members only. */
package io.ralraro.core

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** An HTTP response. */
data class HttpResponse(
    val status: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
) {
    constructor(status: Int, body: String) : this(status, emptyMap(), StringValue(body))
    constructor(status: Int, body: Value) : this(status, emptyMap(), body)

    fun getHeader(name: String): String? = headers.getCaseInsensitive(name)?.value

    fun updateBody(body: Value): HttpResponse = copy(body = body)

    fun toLogString(prefix: String = ""): String {
        val lines = listOf("$status") + headers.map { "${it.key}: ${it.value}" } +
            (if (body == NoBodyValue) emptyList() else listOf("", body.toStringLiteral()))
        return lines.joinToString(System.lineSeparator()) { prefix + it }
    }

    fun toJSON(): JSONObjectValue = JSONObjectValue(buildMap {
        put("status", NumberValue(status))
        if (headers.isNotEmpty()) put("headers", JSONObjectValue(headers.mapValues { StringValue(it.value) }))
        if (body != NoBodyValue) put("body", body)
    })
}
