/*
 * Turns link expression strings into LinkExpression values and resolves them against a request, an
 * optional response and an optional scenario. parse picks the variant by prefix and checks names,
 * and body pointers go through parsePointer and unescapeToken. resolve reads the raw value from
 * the path, query, headers or a body. Query and header strings are typed through the scenario's
 * pattern when one is found. Every result passes through toResolution, which accepts only
 * non-blank scalar values. The object keeps no state, so its methods can be called in any order.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.net.URI

object ExpressionResolver {
    /**
     * Throws IllegalArgumentException for an unknown prefix, a blank name, an invalid header name
     * or a malformed pointer; the literal none is checked after trimming and is case-sensitive.
     */
    fun parse(value: String): LinkExpression {
        val normalized = value.trim()
        if (normalized == "none") return LinkExpression.None

        return when {
            normalized.startsWith("\$request.path.") ->
                LinkExpression.RequestPath(requireNonBlank(normalized.removePrefix("\$request.path."), "path parameter"))
            normalized.startsWith("\$request.query.") ->
                LinkExpression.RequestQuery(requireNonBlank(normalized.removePrefix("\$request.query."), "query parameter"))
            normalized.startsWith("\$request.header.") ->
                LinkExpression.RequestHeader(requireValidHeaderName(normalized.removePrefix("\$request.header.")))
            // Only the $request.body part is removed, so the '#' stays and parsePointer can read
            // the rest as a URI fragment; for example $request.body#/id gives the token list [id].
            normalized.startsWith("\$request.body#") ->
                LinkExpression.RequestBody(parsePointer(normalized.removePrefix("\$request.body")))
            normalized.startsWith("\$response.body#") ->
                LinkExpression.ResponseBody(parsePointer(normalized.removePrefix("\$response.body")))
            else -> throw IllegalArgumentException("unsupported identifier expression")
        }
    }

    /**
     * Returns Unresolved rather than throwing when a value is absent, repeated or not a scalar.
     * Without a scenario, path parameters never resolve, and query and header values stay plain
     * strings.
     */
    fun resolve(
        expression: LinkExpression,
        request: HttpRequest,
        response: HttpResponse? = null,
        scenario: Scenario? = null
    ): ExpressionResolution {
        // A query parameter sent more than once makes singleOrNull return null, which is then
        // reported as missing or ambiguous.
        return when (expression) {
            LinkExpression.None -> ExpressionResolution.None
            is LinkExpression.RequestPath -> findPathParam(scenario, request, expression.name)
                .toResolution("path parameter '${expression.name}'")
            is LinkExpression.RequestQuery -> resolveRaw(
                request.queryParams.getValues(expression.name).singleOrNull(),
                "query parameter '${expression.name}'",
                scenario?.let { findQueryPattern(it, expression.name) },
                scenario?.resolver
            )
            is LinkExpression.RequestHeader -> {
                // Header names match case-insensitively; if two entries match, such as Id and ID,
                // singleOrNull yields null and the header counts as ambiguous.
                val value = request.headers.entries
                    .filter { it.key.equals(expression.name, ignoreCase = true) }
                    .singleOrNull()
                    ?.value
                resolveRaw(
                    value,
                    "request header '${expression.name}'",
                    scenario?.let { findHeaderPattern(it, expression.name) },
                    scenario?.resolver
                )
            }
            is LinkExpression.RequestBody -> walkPointer(request.body, expression.pointer)
                .toResolution("request body pointer '${expression.pointer.toPointerString()}'")
            is LinkExpression.ResponseBody -> walkPointer(response?.body, expression.pointer)
                .toResolution("response body pointer '${expression.pointer.toPointerString()}'")
        }
    }

    /**
     * Reads the input's fragment as a URI, so percent escapes in it are decoded before the tokens
     * are split. An empty fragment points at the whole document and yields an empty list.
     */
    fun parsePointer(value: String): List<String> {
        val fragment = try {
            // A string with no '#' has no fragment and is rejected here, as is any text that URI
            // cannot parse.
            URI(value).fragment ?: throw IllegalArgumentException("JSON Pointer fragment is invalid")
        } catch (e: Exception) {
            throw IllegalArgumentException("JSON Pointer fragment is invalid", e)
        }

        if (fragment.isEmpty()) {
            return emptyList()
        }

        if (!fragment.startsWith("/")) {
            throw IllegalArgumentException("JSON Pointer must start with '/'")
        }

        // Drops the leading slash and then splits, so #/a~1b/0 gives the tokens a/b and 0, and #/
        // gives a single empty token.
        return fragment.substring(1).split("/").map(::unescapeToken)
    }

    /**
     * Accepts only canonical non-negative decimals: 3 gives 3, while 03, +3 and -1 give null
     * because they fail the round trip or the sign check.
     */
    fun toArrayIndex(value: String): Int? {
        val index = value.toIntOrNull() ?: return null
        return if (index < 0 || index.toString() != value) null else index
    }

    private fun requireNonBlank(value: String, label: String): String {
        val trimmed = value.trim()
        require(trimmed.isNotEmpty()) { "$label name cannot be empty" }
        return trimmed
    }

    private fun requireValidHeaderName(value: String): String {
        val trimmed = value.trim()
        // After trimming, the name must be non-empty and made only of RFC 9110 token characters,
        // so a space or colon inside the name is rejected.
        require(trimmed.isNotEmpty() && trimmed.all(::isTokenChar)) {
            "header name must be a valid HTTP field name"
        }
        return trimmed
    }

    private fun isTokenChar(char: Char): Boolean {
        return char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || "!#$%&'*+-.^_`|~".contains(char)
    }

    /**
     * Needs the scenario's path pattern to map segments to names; with no scenario, or when the
     * path does not match, it returns null, and a null request path is matched as empty.
     */
    private fun findPathParam(scenario: Scenario?, request: HttpRequest, name: String): Value? {
        val pathPattern = scenario?.httpRequestPattern?.httpPathPattern ?: return null
        return pathPattern.extractPathParams(request.path ?: "", scenario.resolver)?.get(name)
    }

    private fun findQueryPattern(scenario: Scenario, name: String): Pattern? {
        val queryParams = scenario.httpRequestPattern.httpQueryParamPattern
        // Keys may carry a trailing '?', which is dropped before comparing. An unknown name falls
        // back to the additional-properties pattern, which may itself be null.
        return queryParams.queryPatterns.entries.find { it.key.removeSuffix("?") == name }?.value
            ?: queryParams.additionalProperties
    }

    private fun findHeaderPattern(scenario: Scenario, name: String): Pattern? {
        // Matches case-insensitively, like the header lookup in resolve, and ignores a trailing
        // '?' on the key.
        return scenario.httpRequestPattern.headersPattern.pattern.entries
            .find { it.key.removeSuffix("?").equals(name, ignoreCase = true) }
            ?.value
    }

    private fun resolveRaw(
        rawValue: String?,
        label: String,
        pattern: Pattern?,
        resolver: Resolver?
    ): ExpressionResolution {
        // A null raw value means the lookup found either nothing or more than one value.
        if (rawValue == null) {
            return ExpressionResolution.Unresolved("$label is missing or ambiguous")
        }

        val value = try {
            // Without both a pattern and a resolver, the text stays a StringValue; otherwise the
            // pattern parses it into its typed value, and any exception thrown by that parse
            // becomes Unresolved.
            if (pattern == null || resolver == null) StringValue(rawValue) else pattern.parse(rawValue, resolver)
        } catch (_: Exception) {
            return ExpressionResolution.Unresolved("$label could not be parsed according to its specification")
        }

        return value.toResolution(label)
    }

    /**
     * Steps through objects by key and arrays by canonical index. A missing key, a bad index or
     * reaching a scalar too early turns the rest of the fold into null. An empty pointer returns
     * start unchanged, and [items, 0, id] reads items[0].id.
     */
    private fun walkPointer(start: Value?, pointer: List<String>): Value? {
        return pointer.fold(start) { current, token ->
            when (current) {
                is JSONObjectValue -> current.jsonObject[token]
                is JSONArrayValue -> toArrayIndex(token)?.let { index -> current.list.getOrNull(index) }
                else -> null
            }
        }
    }

    /**
     * Only non-blank strings, numbers and booleans count as resolved; NullValue, blank text,
     * objects and arrays become Unresolved with a reason that names the label.
     */
    private fun Value?.toResolution(label: String): ExpressionResolution {
        val value = this ?: return ExpressionResolution.Unresolved("$label is missing or ambiguous")

        return when {
            value == NullValue -> ExpressionResolution.Unresolved("$label resolved to null")
            value is StringValue && value.string.isBlank() -> ExpressionResolution.Unresolved("$label resolved to an empty string")
            value !is StringValue && value !is NumberValue && value !is BooleanValue ->
                ExpressionResolution.Unresolved("$label must resolve to a string, number, or boolean")
            else -> ExpressionResolution.Resolved(value)
        }
    }

    // JSON Pointer escapes: "~0" stands for '~' and "~1" for '/'
    private fun unescapeToken(token: String): String {
        val result = buildString {
            var index = 0
            // Each '~' must be followed by 0 or 1, so a trailing '~' or ~2 throws. The index skips
            // both characters of a valid escape, so ~01 decodes to ~1 and not to /.
            while (index < token.length) {
                val char = token[index]
                if (char != '~') {
                    append(char)
                    index++
                } else {
                    val next = token.getOrNull(index + 1)
                        ?: throw IllegalArgumentException("JSON Pointer contains an invalid '~' escape")
                    when (next) {
                        '0' -> append('~')
                        '1' -> append('/')
                        else -> throw IllegalArgumentException("JSON Pointer contains an invalid '~' escape")
                    }
                    index += 2
                }
            }
        }

        return result
    }

    /**
     * Used only in Unresolved messages; tokens are joined as decoded, so a/b shows as #/a/b and an
     * empty pointer shows as #/.
     */
    private fun List<String>.toPointerString(): String = "#/" + joinToString("/")
}
