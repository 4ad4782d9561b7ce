/*
 * Wraps one type name string so it can be used as a NodeType.
 */
package io.ralraro.linter.internal.ref

internal data class NamedType(
    val type: String
) : NodeType
