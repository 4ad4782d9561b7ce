/*
 * One note of an array match failure: the path of the innermost failing node, then its message,
 * both indented.
 */
package io.ralraro.enterprise.internal.array

internal data class MismatchNote(val path: List<MatchFailureNode>, val message: String) {
    fun format(rootPath: String, context: MatchContext, indent: String): String {
        val shown = path.lastOrNull()?.let { context.fullPath(it.path) }.orEmpty().ifEmpty { rootPath }
        return "$indent>> $shown\n\n${message.prependIndent(indent)}"
    }
}

// How far one array item got against an expected item: the failures of the parts it did not match.
internal data class PartialMatch(val failure: MatchFailureNode)
