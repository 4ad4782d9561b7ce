/*
 * Describes one validation problem, holding a path of segments relative to a root that resolve
 * maps onto a concrete source location.
 */
package io.ralraro.linter.internal.examples

import io.ralraro.linter.internal.model.SourceLocation

internal data class ExampleValidationIssue(
    val path: List<String> = emptyList(),
    val message: String,
    val validationErrored: Boolean = false,
    val reportAtSchema: Boolean = false
) {
    /**
     * Adds the segment at the front and leaves this instance unchanged, so path ["a"] prepended
     * with "b" gives ["b", "a"].
     */
    fun prepend(segment: String): ExampleValidationIssue =
        copy(path = listOf(segment) + path)

    // Numeric segments are tried as an index first, falling back to a named child.
    fun resolve(root: SourceLocation): SourceLocation {
        var location = root
        path.forEach { segment ->
            location = segment.toIntOrNull()?.let { index ->
                location.child(index) ?: location.child(segment)
            } ?: location.child(segment)
        }
        return location
    }
}
