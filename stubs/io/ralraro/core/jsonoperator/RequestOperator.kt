/* Stand-in for the outside library io.ralraro.core.jsonoperator (editing a request as a JSON document): written from
 * this project's callers, called members only. A request is seen as {path: {<param>: ...}, query: {...},
 * header: {...}, body}; insert sets the value at "<part>.<name>" and finalize builds the request back, writing path
 * parameters into the segments of the operation's path pattern. */
package io.ralraro.core.jsonoperator

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.QueryParameters
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.value.Value

class RootImmutableJsonOperator<T> internal constructor(
    private val request: HttpRequest,
    private val pattern: HttpRequestPattern,
    private val pathParams: Map<String, String> = emptyMap(),
) {
    fun insert(path: String, value: Value): HasValue<RootImmutableJsonOperator<T>> {
        val part = path.substringBefore('.')
        val name = path.substringAfter('.', "")
        if (name.isEmpty() && part != "body") throw ContractException("Cannot insert at '$path': no name after '$part'")
        val text = value.toStringLiteral()
        return HasValue(when (part) {
            "path" -> RootImmutableJsonOperator(request, pattern, pathParams + (name to text))
            "query" -> RootImmutableJsonOperator(request.copy(queryParams = QueryParameters(request.queryParams.paramPairs.filter { it.first != name } + (name to text))), pattern, pathParams)
            "header" -> RootImmutableJsonOperator(request.copy(headers = request.headers.filterKeys { !it.equals(name, ignoreCase = true) } + (name to text)), pattern, pathParams)
            "body" -> RootImmutableJsonOperator(request.copy(body = value), pattern, pathParams)
            else -> throw ContractException("Cannot insert at '$path': a request has no part '$part'")
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun finalize(): HasValue<T> {
        val pathPattern = pattern.httpPathPattern
        if (pathPattern == null || pathParams.isEmpty()) return HasValue(request as T)
        val segments = pathPattern.pathSegmentPatterns
        val unknown = pathParams.keys - segments.mapNotNull { it.key }.toSet()
        if (unknown.isNotEmpty()) throw ContractException("The path ${pathPattern.path} has no parameter ${unknown.joinToString()}")
        val current = request.path.orEmpty().trim('/').split('/')
        val path = "/" + segments.mapIndexed { index, segment ->
            segment.key?.let { pathParams[it] } ?: current.getOrNull(index) ?: ""
        }.joinToString("/")
        return HasValue(request.copy(path = path) as T)
    }
}

object RequestOperator {
    fun from(request: HttpRequest, pattern: HttpRequestPattern, resolver: Resolver): RootImmutableJsonOperator<HttpRequest>? =
        RootImmutableJsonOperator(request, pattern)
}
