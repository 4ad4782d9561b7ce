/*
 * A parsed when clause: the subject it applies to and its required values.
 */
package io.ralraro.linter.internal.ref

internal data class ParsedWhenClause(
    val on: ParsedSubject,
    val must: Map<String, Any?>,
)
