/*
 * Writes back a node whose whole value came from one template expression. If the value is
 * unchanged, the original template text is kept. For a default source, the expression text is
 * rewritten in place with a description of the new node. For a named source, the original text is
 * kept and the new value is reported as an external value change for the caller.
 */
package io.ralraro.enterprise.internal.ref

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.internal.json.JsonAdapter
import io.ralraro.enterprise.internal.json.Resolver2
import io.ralraro.enterprise.internal.source.InterpolationSource
import io.ralraro.enterprise.internal.source.TemplateNodeTrace
import io.ralraro.enterprise.internal.template.writeback.result.ExternalTemplateValueChange
import io.ralraro.enterprise.internal.template.writeback.result.WriteBackValueResult
import io.ralraro.enterprise.internal.interpolation.update.UpdateApplier

internal class ReferenceResolver<N>(
    private val nodeNamer: Resolver2<N>,
    private val valueFactory: JsonAdapter<N>
) {
    fun resolveReference(
        node: N,
        pointer: JsonPointer,
        trace: TemplateNodeTrace.WholeExpressionTemplateNodeTrace<N>
    ): WriteBackValueResult<N> {
        // An unchanged value keeps the original template text.
        if (node == trace.expression.value) return WriteBackValueResult(valueFactory.fromText(trace.originalText))

        // The source kind decides whether the change is written into the template text itself or
        // reported outside it.
        return when (val source = trace.expression.source) {
            is InterpolationSource.Default -> resolveRelative(node, source, trace)
            is InterpolationSource.Source -> resolveExternal(node, pointer, source, trace)
        }
    }

    private fun resolveRelative(
        node: N,
        source: InterpolationSource.Default,
        trace: TemplateNodeTrace.WholeExpressionTemplateNodeTrace<N>
    ): WriteBackValueResult<N> {
        val name = nodeNamer.describe(node)
        // Only the characters in source.range are replaced by the description, and the rest of the
        // original text is kept before the result is parsed back into a node.
        val replaced = UpdateApplier.replaceRange(trace.originalText, source.range, name)
        val rewrittenNode = valueFactory.fromText(replaced)
        return WriteBackValueResult(rewrittenNode)
    }

    private fun resolveExternal(
        node: N,
        pointer: JsonPointer,
        source: InterpolationSource.Source,
        trace: TemplateNodeTrace.WholeExpressionTemplateNodeTrace<N>
    ): WriteBackValueResult<N> {
        val name = nodeNamer.describe(node)
        // The node keeps its template text. The new value travels only in the change record,
        // together with the old value, the lookup name, the pointer and the description.
        val value = valueFactory.fromText(trace.originalText)
        return WriteBackValueResult(
            value = value,
            externalValueChanges = listOf(
                ExternalTemplateValueChange(source.sourceId, trace.expression.value, node, source.lookupName, pointer, name),
            )
        )
    }
}
