/* Stand-in for the outside library io.ralraro.core (request and response patterns of a scenario): written from this
 * project's callers, called members only. Each part of a message (path, query, headers, body) has its pattern;
 * matches() checks a message part by part, generate() makes one that matches. */
package io.ralraro.core

import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.net.URLDecoder

/** One segment of a path: a fixed text (an ExactValuePattern, key null) or a typed parameter named by key. */
data class URLPathSegmentPattern(val pattern: Pattern, val key: String? = null)

/** The path of an operation, such as /orders/{orderId}, split into segments. */
data class HttpPathPattern(val pathSegmentPatterns: List<URLPathSegmentPattern>, val path: String) {
    fun <T> onPatterns(fn: (List<URLPathSegmentPattern>) -> T): T = fn(pathSegmentPatterns)

    /** The path with parameters written as {name}. */
    fun toInternalPath(): String =
        "/" + pathSegmentPatterns.joinToString("/") { segment -> segment.key?.let { "{$it}" } ?: segment.pattern.generate(Resolver()).toStringLiteral() }

    /** True when the path has the same number of segments and the same fixed segments. */
    fun matchesStructure(path: String): Boolean {
        val parts = segmentsOf(path)
        return parts.size == pathSegmentPatterns.size && pathSegmentPatterns.zip(parts).all { (segment, part) ->
            segment.key != null || segment.pattern.matches(StringValue(part), Resolver()).isSuccess()
        }
    }

    fun matches(path: String, resolver: Resolver): Result {
        val parts = segmentsOf(path)
        if (parts.size != pathSegmentPatterns.size) return Result.Failure("Expected path ${this.path}, actual was $path")
        return Result.fromResults(pathSegmentPatterns.zip(parts).map { (segment, part) ->
            if (segment.key == null) {
                if (segment.pattern.matches(StringValue(part), resolver).isSuccess()) Result.Success()
                else Result.Failure("Expected path ${this.path}, actual was $path")
            } else QueryParameterScalarPattern(segment.pattern).matches(StringValue(part), resolver).breadCrumb(segment.key)
        })
    }

    /** The values of the path parameters, parsed by their patterns; null when the path does not fit. */
    fun extractPathParams(path: String, resolver: Resolver): Map<String, Value>? {
        if (!matchesStructure(path)) return null
        return pathSegmentPatterns.zip(segmentsOf(path)).filter { it.first.key != null }.associate { (segment, part) ->
            segment.key!! to (try { segment.pattern.parse(part, resolver) } catch (e: ContractException) { StringValue(part) })
        }
    }

    /**
     * A path that matches, with parameter values from the resolver's dictionary where they fit: an example's path
     * parameter (under BreadCrumb.PARAM_PATH), else a value by parameter name.
     */
    fun generate(resolver: Resolver): String = "/" + pathSegmentPatterns.joinToString("/") { segment ->
        val key = segment.key ?: return@joinToString segment.pattern.generate(resolver).toStringLiteral()
        val exampleValue = resolver.dictionary.getValue(BreadCrumb.PARAM_PATH + key)
            ?.takeIf { QueryParameterScalarPattern(segment.pattern).matches(StringValue(it.toStringLiteral()), resolver).isSuccess() }
        (exampleValue ?: resolver.copy(lookupPath = emptyList()).updateLookupPath(key).generate(segment.pattern)).toStringLiteral()
    }

    companion object {
        fun segmentsOf(path: String): List<String> =
            path.substringBefore('?').split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
    }
}

/** Query parameters by name ("name?" when optional); additionalProperties types undeclared ones, if they are allowed. */
data class HttpQueryParamPattern(val queryPatterns: Map<String, Pattern> = emptyMap(), val additionalProperties: Pattern? = null) {
    fun matches(queryParams: QueryParameters, resolver: Resolver, ignored: Set<String> = emptySet()): Result {
        val declared = queryPatterns.keys.map(::withoutOptionality).toSet()
        val results = queryPatterns.map { (key, pattern) ->
            val name = withoutOptionality(key)
            val values = queryParams.getValues(name)
            when {
                values.isEmpty() && isOptional(key) -> Result.Success()
                values.isEmpty() -> Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("query param", name), breadCrumb = name)
                else -> pattern.matches(queryValue(values), resolver).breadCrumb(name)
            }
        }
        val undeclared = queryParams.paramPairs.map { it.first }.filter { it !in declared && it !in ignored }.toSet()
        val extra = additionalProperties?.let { extraPattern ->
            undeclared.map { QueryParameterScalarPattern(extraPattern).matches(queryValue(queryParams.getValues(it)), resolver).breadCrumb(it) }
        } ?: resolver.unexpectedKeyCheck.unexpectedKeys(undeclared).map {
            Result.Failure(resolver.mismatchMessages.unexpectedKey("query param", it), breadCrumb = it)
        }
        return Result.fromResults(results + extra)
    }

    fun generate(resolver: Resolver): List<Pair<String, String>> = queryPatterns.filterKeys { !isOptional(it) }.flatMap { (key, pattern) ->
        when (val value = resolver.updateLookupPath(key).generate(pattern)) {
            is JSONArrayValue -> value.list.map { key to it.toStringLiteral() }
            else -> listOf(key to value.toStringLiteral())
        }
    }

    private fun queryValue(values: List<String>): Value =
        values.singleOrNull()?.let { StringValue(it) } ?: JSONArrayValue(values.map { StringValue(it) })
}

/** Headers by name ("name?" when optional), with the content type, if one is declared. */
data class HttpHeadersPattern(val pattern: Map<String, Pattern> = emptyMap(), val contentType: String? = null) {
    fun matches(headers: Map<String, String>, resolver: Resolver): Result {
        val results = pattern.map { (key, headerPattern) ->
            val name = withoutOptionality(key)
            val value = headers.getCaseInsensitive(name)?.value
            when {
                value == null && isOptional(key) -> Result.Success()
                value == null -> Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("header", name), breadCrumb = name)
                else -> QueryParameterScalarPattern(headerPattern).matches(StringValue(value), resolver).breadCrumb(name)
            }
        }
        val actualType = headers.getCaseInsensitive("Content-Type")?.value
        val typeResult = if (contentType == null || actualType == null || sameMediaType(contentType, actualType)) Result.Success()
        else Result.Failure(resolver.mismatchMessages.mismatchMessage(contentType, actualType), breadCrumb = "Content-Type")
        return Result.fromResults(results + typeResult)
    }

    fun generate(resolver: Resolver): Map<String, String> =
        pattern.filterKeys { !isOptional(it) }.mapValues { (key, headerPattern) -> resolver.updateLookupPath(key).generate(headerPattern).toStringLiteral() } +
            listOfNotNull(contentType?.let { "Content-Type" to it })

    private fun sameMediaType(expected: String, actual: String): Boolean {
        val (e, a) = listOf(expected, actual).map { it.substringBefore(';').trim().lowercase() }
        return e == a || e == "*/*" || e.endsWith("/*") && a.startsWith(e.removeSuffix("*"))
    }
}

/** What a request of an operation looks like. */
data class HttpRequestPattern(
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val httpPathPattern: HttpPathPattern? = null,
    val httpQueryParamPattern: HttpQueryParamPattern = HttpQueryParamPattern(),
    val method: String? = null,
    val body: Pattern = NoBodyPattern,
    val formFieldsPattern: Map<String, Pattern> = emptyMap(),
    val multiPartFormDataPattern: Map<String, Pattern> = emptyMap(),
    val securitySchemes: List<OpenAPISecurityScheme> = listOf(NoSecurityScheme),
) {
    fun matchesPathStructureAndMethod(request: HttpRequest): Boolean =
        method.equals(request.method, ignoreCase = true) && (httpPathPattern?.matchesStructure(request.path ?: "") ?: true)

    fun matches(request: HttpRequest, resolver: Resolver): Result {
        if (!method.equals(request.method, ignoreCase = true))
            return Result.Failure(resolver.mismatchMessages.mismatchMessage(method ?: "", request.method ?: "no method"), breadCrumb = "REQUEST.METHOD")
        val pathResult = httpPathPattern?.matches(request.path ?: "", resolver)?.breadCrumb("REQUEST.PATH") ?: Result.Success()
        if (pathResult is Result.Failure) return pathResult
        val securityResult = if (securitySchemes.isEmpty() || securitySchemes.any { it.isIn(request) }) Result.Success()
        else Result.Failure("The request does not carry the credentials of any of its security schemes", breadCrumb = "REQUEST.SECURITY")
        val securityParams = securitySchemes.flatMap { queryParamNamesOf(it) }.toSet()
        return Result.fromResults(listOf(
            pathResult,
            securityResult,
            httpQueryParamPattern.matches(request.queryParams, resolver, securityParams).breadCrumb("QUERY").breadCrumb("REQUEST.PARAMETERS"),
            headersPattern.matches(request.headers, resolver).breadCrumb("HEADER").breadCrumb("REQUEST.PARAMETERS"),
            matchFields(formFieldsPattern, request.formFields.mapValues { StringValue(it.value) }, resolver).breadCrumb("REQUEST.FORM-FIELDS"),
            matchFields(multiPartFormDataPattern, request.multiPartFormData.associate { it.name to it.content }, resolver).breadCrumb("REQUEST.MULTIPART-FORMDATA"),
            body.matches(bodyValue(body, request.body, resolver), resolver).breadCrumb("REQUEST.BODY"),
        ))
    }

    fun generate(resolver: Resolver): HttpRequest {
        val request = HttpRequest(
            method = method,
            path = httpPathPattern?.generate(resolver) ?: "/",
            headers = headersPattern.generate(resolver),
            body = resolver.generate(body),
            queryParams = QueryParameters(httpQueryParamPattern.generate(resolver)),
            formFields = formFieldsPattern.filterKeys { !isOptional(it) }.mapValues { resolver.updateLookupPath(it.key).generate(it.value).toStringLiteral() },
            multiPartFormData = multiPartFormDataPattern.filterKeys { !isOptional(it) }.map { MultiPartContentValue(it.key, resolver.generate(it.value)) },
        )
        return securitySchemes.firstOrNull()?.addTo(request) ?: request
    }

    private fun queryParamNamesOf(scheme: OpenAPISecurityScheme): List<String> = when (scheme) {
        is io.ralraro.conversions.APIKeyInQueryParamSecurityScheme -> listOf(scheme.name)
        is io.ralraro.conversions.CompositeSecurityScheme -> scheme.schemes.flatMap { queryParamNamesOf(it) }
        else -> emptyList()
    }
}

/** What a response of an operation looks like; status 1000 stands for the specification's default response. */
data class HttpResponsePattern(
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val status: Int = 0,
    val body: Pattern = NoBodyPattern,
) {
    fun matches(response: HttpResponse, resolver: Resolver): Result {
        if (status != DEFAULT_RESPONSE_STATUS && response.status != status)
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("status $status", "status ${response.status}"), breadCrumb = "RESPONSE.STATUS")
        return Result.fromResults(listOf(
            headersPattern.matches(response.headers, resolver).breadCrumb("RESPONSE.HEADER"),
            body.matches(bodyValue(body, response.body, resolver), resolver).breadCrumb("RESPONSE.BODY"),
        ))
    }

    fun generateResponse(resolver: Resolver): HttpResponse =
        HttpResponse(if (status == DEFAULT_RESPONSE_STATUS) 500 else status, headersPattern.generate(resolver), resolver.generate(body))

    companion object {
        const val DEFAULT_RESPONSE_STATUS = 1000
    }
}

private fun matchFields(patterns: Map<String, Pattern>, values: Map<String, Value>, resolver: Resolver): Result =
    Result.fromResults(patterns.map { (key, pattern) ->
        val name = withoutOptionality(key)
        val value = values[name]
        when {
            value == null && isOptional(key) -> Result.Success()
            value == null -> Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("field", name), breadCrumb = name)
            else -> bodyValue(pattern, value, resolver).let { pattern.matches(it, resolver).breadCrumb(name) }
        }
    })

/** A body that came as text is read by its pattern when the pattern expects structured data. */
internal fun bodyValue(pattern: Pattern, value: Value, resolver: Resolver): Value {
    if (value !is StringValue || value.string.isEmpty()) return value
    val resolved = resolver.withCyclePrevention(pattern) { resolvedHop(pattern, it) }
    if (resolved is ScalarType || resolved is ExactValuePattern || resolved == AnythingPattern || resolved == AnyValuePattern) return value
    return try { pattern.parse(value.string, resolver) } catch (e: ContractException) { value }
}
