/*
 * Validates workflow output selections and turns each one into a ValidatedWorkflowOutputSelection.
 * Name uniqueness is checked across the whole list before any single selection is examined. Each
 * selection then has its path normalized and is written as an expression string for its root. That
 * string is parsed to get the key path. Every rejection is thrown as a ContractException that
 * names the output.
 */
package io.ralraro.arazzo.internal.output

import io.ralraro.arazzo.internal.dto.WorkflowOutputSelection
import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.core.pattern.ContractException

internal class WorkflowOutputValidator {
    fun toValidatedSelections(selections: List<WorkflowOutputSelection>): List<ValidatedWorkflowOutputSelection> {
        checkUniqueNames(selections)
        return selections.map(::validateSelection)
    }

    private fun validateSelection(selection: WorkflowOutputSelection): ValidatedWorkflowOutputSelection {
        if (!NAME_PATTERN.matches(selection.name)) {
            fail(selection, "output name must contain only letters, digits, '.', '_' or '-'")
        }

        val rootExpression = buildRootExpression(selection, normalizePath(selection))
        // The expression is built only to be parsed back through ArazzoExpression and
        // PathSegment2.toKeyPath. Any exception from that round trip becomes a validation failure.
        val keyPath = runCatching { PathSegment2.toKeyPath(ArazzoExpression(rootExpression).toJson()) }.getOrElse {
            fail(selection, "path cannot be represented by the current Arazzo expression parser")
        }

        // Segments are built from the raw path. The Int conversion cannot fail here because
        // normalizePath has already rejected anything that is not a non-negative integer.
        val segmentList = selection.path.mapIndexed { index, segment ->
            val path = selection.path.take(index + 1).joinToString(".")
            when (segment) {
                is String -> PathSegment2.KeySegment(segment, keyPath, path)
                is Number -> PathSegment2.IndexSegment(segment.toString().toInt(), keyPath, path)
                else -> fail(selection, "path segments must be strings or non-negative integer indices")
            }
        }
        return ValidatedWorkflowOutputSelection(
            keyPath = keyPath,
            pathSegments = segmentList,
            selection = selection,
        )
    }

    private fun normalizePath(selection: WorkflowOutputSelection): List<Any> {
        // Only $response.body may have an empty path, which selects the whole body.
        if (selection.path.isEmpty() && selection.root != ROOT_RESPONSE_BODY) {
            fail(selection, "path must select a field")
        }
        // A number passes only when its text parses as a non-negative Int, so 3 passes while 2.5,
        // a Double 2.0 or -1 fail.
        return selection.path.map { segment ->
            when (segment) {
                is String -> segment
                is Number -> segment.toString().toIntOrNull()?.takeIf { it >= 0 } ?: fail(selection, "array indices must be non-negative integers")
                else -> fail(selection, "path segments must be strings or non-negative integer indices")
            }
        }
    }

    private fun buildRootExpression(selection: WorkflowOutputSelection, segments: List<Any>): String =
        when (val root = selection.root) {
            // Status paths use dot and bracket syntax, e.g. [a, 0] gives $response.status.a[0].
            RESPONSE_STATUS -> root + buildPathExpression(segments, selection)
            ROOT_RESPONSE_BODY, OUTPUTS, MESSAGE_PAYLOAD -> {
                if (segments.isEmpty()) {
                    root
                } else {
                    // These roots use a JSON Pointer fragment, e.g. body path [items, 0, id] gives
                    // $response.body#/items/0/id.
                    root + "#/" + segments.joinToString("/") { escapePointerSegment(it, selection) }
                }
            }
            MESSAGE_HEADER, RESPONSE_HEADER -> {
                // Exactly one string segment is required, e.g. [Content-Type] gives
                // $response.header.Content-Type. Dots are rejected on their own because the header
                // pattern allows them.
                val headerName = segments.singleOrNull() as? String ?: fail(selection, "header values require a single header-name path segment")
                if (!HEADER_NAME_PATTERN.matches(headerName) || headerName.contains('.')) {
                    fail(selection, "header name '$headerName' cannot be referenced by the current expression parser")
                }
                root + "." + headerName
            }
            else -> fail(selection, "root '$root' is not supported")
        }

    private fun buildPathExpression(segments: List<Any>, selection: WorkflowOutputSelection): String =
        segments.joinToString(separator = "") { segment ->
            when (segment) {
                is String -> {
                    // Only identifier-like names fit dot syntax, so a property such as user-id
                    // fails here.
                    if (!IDENTIFIER_PATTERN.matches(segment)) {
                        fail(selection, "property '$segment' cannot be referenced by the current expression parser")
                    }
                    ".$segment"
                }
                is Int -> "[$segment]"
                else -> fail(selection, "path contains an unsupported segment")
            }
        }

    // Escapes a segment for use in a JSON Pointer.
    private fun escapePointerSegment(segment: Any, selection: WorkflowOutputSelection): String {
        val raw = when (segment) {
            is String -> segment
            is Int -> segment.toString()
            else -> fail(selection, "path contains an unsupported segment")
        }
        if (raw.isEmpty()) {
            fail(selection, "empty property names cannot be referenced by the current path parser")
        }
        // Tildes must be escaped before slashes: a/b~c becomes a~1b~0c, while the reverse order
        // would turn that ~1 into ~01.
        return raw.replace("~", "~0").replace("/", "~1")
    }

    private fun checkUniqueNames(selections: List<WorkflowOutputSelection>) {
        val names = linkedSetOf<String>()
        val duplicates = linkedSetOf<String>()
        // Insertion-ordered sets report each duplicate once, in first-seen order, so names a, b,
        // a, a yield only a.
        selections.forEach { if (!names.add(it.name)) duplicates.add(it.name) }
        if (duplicates.isNotEmpty()) throw ContractException("Workflow output names must be unique: ${duplicates.joinToString()}")
    }

    /**
     * Because fail returns Nothing, it can stand in Elvis branches and when arms.
     */
    private fun fail(selection: WorkflowOutputSelection, message: String): Nothing =
        throw ContractException("Invalid workflow output '${selection.name}': $message")

    private companion object {
        const val ROOT_RESPONSE_BODY = "\$response.body"
        const val MESSAGE_HEADER = "\$message.header"
        const val RESPONSE_STATUS = "\$response.status"
        const val RESPONSE_HEADER = "\$response.header"
        const val MESSAGE_PAYLOAD = "\$message.payload"
        const val OUTPUTS = "\$outputs"

        val NAME_PATTERN = Regex("^[A-Za-z0-9._-]+$")
        val HEADER_NAME_PATTERN = Regex("^[!#$%&'*+.^_`|~0-9A-Za-z-]+$")
        val IDENTIFIER_PATTERN = Regex("^[A-Za-z_\$][A-Za-z0-9_\$]*$")
    }
}
