/*
 * Walks an output pattern and lists its parts by path: resolveFields(pattern, resolver, prefix)
 * gives the whole value under prefix, then each field below it ("prefix.user", "prefix.user.id",
 * "prefix.items[0]"), with its pattern and whether it can be absent. A part is optional when it or
 * anything above it is. The visitor says what each pattern is made of; a named pattern met again
 * below itself is listed but not walked into, so recursive schemas end.
 */
package io.ralraro.arazzo.internal.mutation.visitor

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.Pattern

class MutationVisitor(private val visitor: DefaultOutputVisitor, private val mode: MergeMode) {
    fun resolveFields(pattern: Pattern, resolver: Resolver, prefix: String): List<Pair<String, OutputField>> {
        return visit(prefix, OutputField(pattern, false), resolver, emptySet())
    }

    private fun visit(path: String, field: OutputField, resolver: Resolver, seen: Set<String>): List<Pair<String, OutputField>> {
        val own = listOf(path to field)
        val alias = (field.pattern as? DeferredPattern)?.typeAlias
        if (alias != null && alias in seen) return own
        val children = visitor.children(field.pattern, resolver) ?: return own
        val below = children.flatMap { (step, child) ->
            val childField = child.copy(isOptional = field.isOptional || child.isOptional)
            visit(ExpressionHelper.appendPath(path, step), childField, resolver, seen + listOfNotNull(alias))
        }
        return when (mode) {
            MergeMode.FLATTEN -> own + below
        }
    }
}
