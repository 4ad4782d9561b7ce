/*
 * Wraps an Arazzo runtime expression so that toString keeps the raw text while Jackson serialises
 * a normalised form. Normalisation first strips optional braces and a leading "$". Body and
 * payload references under the request, response, payload and message roots, and deep outputs
 * references, are then rewritten into "#"-separated JSON pointers. Header, path and query sources
 * stay dotted. ExpressionContext.reassemble finally restores the wrapping. PathSegment2.PathParser
 * does the segment parsing, and parse failures in the outputs and bracketed-key paths leave the
 * text unchanged.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.arazzo.internal.workflow.stripDollarPrefix

data class ArazzoExpression(val expression: String) {

    fun strip(): String = expression.stripDollarPrefix()

    /**
     * Jackson writes the instance as this single normalised string instead of an object with an
     * expression field.
     */
    @JsonValue
    fun toJson(): String = processExpression(expression)

    override fun toString(): String = expression

    private fun processExpression(rawExpression: String): String {
        val context = parseWrappers(rawExpression)
        val transformedPath = transformCorePath(context.corePath)
        return context.reassemble(transformedPath)
    }

    // Removes optional surrounding braces and a leading "$", remembering whether braces were present
    private fun parseWrappers(raw: String): ExpressionContext {
        val originalTrimmed = raw.trim()
        val isWrapped = originalTrimmed.startsWith("{") && originalTrimmed.endsWith("}")
        val innerCore = if (isWrapped) originalTrimmed.substring(1, originalTrimmed.lastIndex).trim() else originalTrimmed
        // For "{ $response.body.items }" this gives wrapped = true and core path
        // "response.body.items".
        val corePath = if (innerCore.startsWith("$")) innerCore.substring(1) else innerCore
        return ExpressionContext(isWrapped, corePath)
    }

    private fun transformCorePath(path: String): String {
        // "$statusCode" arrives here as "statusCode" and is emitted unchanged.
        if (path in KEYWORDS) return path
        // The limit of 3 keeps the rest of the path whole: "response.body.items.id" splits into
        // "response", "body" and "items.id".
        val parts = path.split(".", limit = 3)
        val root = parts.getOrNull(0) ?: return path
        return when {
            root in ROOTS -> handleRoots(root, parts, path)
            root == "outputs" -> toOutputReference(path)
            else -> path
        }
    }

    // Rewrites "outputs.<name>.<path>" into "outputs.<name>#<json pointer>" when the name is a safe identifier
    private fun toOutputReference(path: String): String {
        val segments = runCatching { PathSegment2.PathParser.parse(path) }.getOrNull() ?: return path
        // "outputs.token" has only two segments, so there is nothing to turn into a pointer.
        if (segments.size <= 2) return path
        val outputName = (segments[1] as? PathSegment2.KeySegment)?.key ?: return path
        if (!SAFE_RUNTIME_IDENTIFIER.matches(outputName)) return path
        val pointer = toJsonPointer(segments.drop(2))
        // Segments after the name, such as key "items", index 0 and key "id", become
        // "outputs.result#/items/0/id".
        return "outputs.$outputName#$pointer"
    }

    private fun handleRoots(root: String, parts: List<String>, originalPath: String): String {
        // A bare root such as "response" has no source part and is returned as is.
        val subParts = parts.getOrElse(1) { return originalPath }
        val remainder = parts.getOrElse(2) { "" }

        // "body[0][1]" matches with source "body" and indices "[0][1]", while "header" gives empty
        // indices.
        val match = SOURCE_REGEX.matchEntire(subParts)
        val sourceName = match?.groupValues?.getOrNull(1) ?: subParts
        val indices = match?.groupValues?.getOrNull(2) ?: ""
        // This is non-null only when subParts parses to exactly one key segment after the source
        // name. More segments or a parse failure give null.
        val bracketedSourceKey = runCatching {
            PathSegment2.PathParser.parse(subParts).drop(1).singleOrNull() as? PathSegment2.KeySegment
        }.getOrNull()

        return when (sourceName) {
            "header", "path", "query" -> buildStandardSourceReference(root, sourceName, bracketedSourceKey, indices, remainder)
            "payload", "body" -> buildBodyReference(root, sourceName, indices, remainder)
            else -> originalPath
        }
    }

    private fun buildStandardSourceReference(
        root: String,
        sourceName: String,
        bracketedSourceKey: PathSegment2.KeySegment?,
        sourceIndices: String,
        remainder: String
    ): String {
        // A bracketed key with nothing after it is flattened to the dotted form, for example
        // "request.header.<key>".
        if (bracketedSourceKey != null && remainder.isEmpty()) {
            return "$root.$sourceName.${bracketedSourceKey.key}"
        }
        return buildStandardReference(root, sourceName, sourceIndices, remainder)
    }

    private fun buildBodyReference(
        root: String,
        sourceName: String,
        indices: String,
        remainder: String
    ): String {
        val internalPath = buildString {
            // Indices "[0]" with remainder "id" join as "[0].id", which internalToJsonPointer then
            // converts.
            if (indices.isNotEmpty()) append(indices)
            if (indices.isNotEmpty() && remainder.isNotEmpty()) append(".")
            if (remainder.isNotEmpty()) append(remainder)
        }

        val jsonPointer = internalToJsonPointer(internalPath)

        // With neither indices nor remainder the result is just "response.body", with no trailing
        // "#".
        return if (jsonPointer.isEmpty()) {
            "$root.$sourceName"
        } else {
            "$root.$sourceName#$jsonPointer"
        }
    }

    private fun buildStandardReference(root: String, sourceName: String, indices: String, remainder: String): String {
        // Unlike body references, indices here are kept verbatim, so "query[0].x" stays dotted.
        val formattedSource = "$sourceName$indices"
        return if (remainder.isEmpty()) {
            "$root.$formattedSource"
        } else {
            "$root.$formattedSource.$remainder"
        }
    }

    companion object {
        /**
         * One or more letters, optionally followed by one or more bracket groups; anything else
         * leaves the source name as the whole sub-part.
         */
        private val SOURCE_REGEX = Regex("^([a-zA-Z]+)((?:\\[.*])+)?$")
        private val ROOTS = setOf("request", "response", "payload", "message")
        /**
         * The first character cannot be a digit or hyphen; later characters may be hyphens.
         */
        private val SAFE_RUNTIME_IDENTIFIER = Regex("^[A-Za-z_$][A-Za-z0-9_$-]*$")
        private val KEYWORDS = setOf("url", "method", "statusCode")

        fun internalToJsonPointer(internalPath: String): String {
            // An empty path gives an empty pointer, which is what lets buildBodyReference omit the
            // "#".
            if (internalPath.isEmpty()) return ""
            return toJsonPointer(PathSegment2.PathParser.parse(internalPath))
        }

        // Joins segments into a JSON pointer, escaping "~" as "~0" and "/" as "~1"
        private fun toJsonPointer(segments: List<PathSegment2>): String {
            // "~" is escaped before "/" so that the "~1" produced for a slash is not escaped again
            // into "~01".
            return segments
                .map { segment ->
                    when (segment) {
                        is PathSegment2.KeySegment -> segment.key
                        is PathSegment2.IndexSegment -> segment.index.toString()
                    }
                }
                .joinToString(prefix = "/", separator = "/") { token ->
                    token.replace("~", "~0").replace("/", "~1")
                }
        }
    }
}
