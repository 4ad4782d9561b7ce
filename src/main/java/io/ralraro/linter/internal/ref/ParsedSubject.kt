/*
 * Holds what a rule applies to: a node type, a property path, parent-key include and exclude
 * lists, and an optional matchParentKeys string.
 */
package io.ralraro.linter.internal.ref

internal data class ParsedSubject(
    val type: String,
    val property: List<String>,
    val filterInParentKeys: List<String>,
    val filterOutParentKeys: List<String>,
    val matchParentKeys: String?
)
