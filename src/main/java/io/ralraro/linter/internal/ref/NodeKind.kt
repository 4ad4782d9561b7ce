/*
 * Lists the five structural shapes a NodeSpec can take; NodeSpec defaults to OBJECT.
 */
package io.ralraro.linter.internal.ref

internal enum class NodeKind {
    OBJECT,
    LIST,
    MAP,
    PATHS,
    SCHEMA_OR_BOOLEAN
}
