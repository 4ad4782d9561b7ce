/*
 * Holds one node of a tree of array matcher failures and renders the tree in two ways. formatTree
 * builds an indented outline, with each child's path shown relative to its parent.
 * collectMismatches flattens the tree into formatted notes and passes the chain of ancestors down
 * to MismatchNote. A node with a partial-match expression is diverted into a block of errors
 * grouped by array item.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb

internal data class MatchFailureNode(
    val path: BreadCrumb,
    val matcherExpression: String? = null,
    val message: String? = null,
    val children: List<MatchFailureNode> = emptyList(),
    val arrayItemIndex: Int? = null,
    val nestedPartialMatchExpression: String? = null
) {
    fun formatTree(rootPath: BreadCrumb, indent: String): String {
        val displayPath = CountFormatter.relativePath(path, rootPath)
        // With a non-empty relative path the header is '>> path — should match expr'. With an
        // empty path and an expression it is '→ should match expr'. Otherwise there is no header.
        val header = when {
            displayPath.isNotEmpty() -> "$indent>> $displayPath${matcherExpression?.let { " — should match $it" }.orEmpty()}"
            matcherExpression != null -> "$indent→ should match $matcherExpression"
            else -> ""
        }
        val messageBlock = message?.let { "\n\n${it.prependIndent(indent)}" }.orEmpty()
        // Each child is rendered relative to this node's path and indented two more spaces.
        val children = children.joinToString("\n") { it.formatTree(path, "$indent  ") }.takeIf { it.isNotBlank() }.orEmpty()
        return header + messageBlock + (if (children.isEmpty()) "" else "\n$children")
    }

    fun collectMismatches(
        rootPath: String,
        context: MatchContext,
        indent: String,
        ancestors: List<MatchFailureNode> = emptyList()
    ): List<String> {
        val path = ancestors + this
        when {
            // A node with both a partial-match expression and a message is rendered as a single
            // grouped block, and its children are not collected again on their own.
            nestedPartialMatchExpression != null && message != null ->
                return listOf(formatPartialMatch(rootPath, context, indent, ancestors))
        }
        val current = message?.let { listOf(MismatchNote(path, it).format(rootPath, context, indent)) }.orEmpty()
        val nested = children.flatMap { it.collectMismatches(rootPath, context, indent, path) }
        val formatted = current + nested
        // Only a subtree that yields no notes gets the generic note, so a bare leaf reports it but
        // a parent whose children report does not.
        return formatted.ifEmpty { listOf(MismatchNote(path, "The array item did not completely satisfy the matcher.").format(rootPath, context, indent)) }
    }

    private fun formatPartialMatch(
        rootPath: String,
        context: MatchContext,
        indent: String,
        ancestors: List<MatchFailureNode>,
    ): String {
        val expression = requireNotNull(nestedPartialMatchExpression)
        // Children are grouped by the array item they were matched against
        val groupedChildren = children.groupBy { it.arrayItemIndex }.entries.joinToString("\n\n") { (index, nodes) ->
            val label = when {
                index != null -> context.fullPath(CountFormatter.indexedPath(path, index))
                else -> context.fullPath(path)
            }
            // Each group's children are collected four spaces deeper, with this node added to the
            // ancestor chain.
            val details = nodes
                .flatMap { it.collectMismatches(rootPath, context, "$indent    ", ancestors + this) }
                .joinToString("\n\n")
            "$indent  • $label\n\n$details"
        }
        return buildString {
            append("$indent>> ${context.fullPath(path)}")
            append("\n\n")
            append((message ?: "").prependIndent(indent))
            append("\n\n")
            append("${indent}Errors from items that partially matched $expression:")
            append("\n\n")
            append(groupedChildren)
        }
    }
}
