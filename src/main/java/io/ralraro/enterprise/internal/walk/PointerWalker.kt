/*
 * Rebuilds a tree of nodes of type N by walking it depth-first while a JSON pointer tracks the
 * current path. At each node the trace index decides whether the node came from a template: such
 * nodes go to one of two resolvers, and all others are recursed into and reassembled through the
 * adapter. The issues and external value changes from every descendant are concatenated upward, in
 * document order, into one result for the root.
 */
package io.ralraro.enterprise.internal.walk

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.internal.json.JsonLikeElement
import io.ralraro.enterprise.internal.json.JsonAdapter
import io.ralraro.enterprise.internal.json.NodeKind
import io.ralraro.enterprise.internal.json.JsonLikeProperty
import io.ralraro.enterprise.internal.source.TemplateNodeTrace
import io.ralraro.enterprise.internal.source.TemplateTraceIndex
import io.ralraro.enterprise.internal.interpolation.match.TemplateWriteBack
import io.ralraro.enterprise.internal.ref.ReferenceResolver
import io.ralraro.enterprise.internal.template.writeback.result.WriteBackValueResult

internal class PointerWalker<N>(
    private val pointerIndex: TemplateTraceIndex<N>,
    private val nodeAccessor: JsonAdapter<N>,
    private val localRefResolver: TemplateWriteBack<N>,
    private val externalRefResolver: ReferenceResolver<N>,
) {

    fun resolve(
        node: N,
        pointer: JsonPointer,
    ): WriteBackValueResult<N> {
        // Nodes that came from a template are written back through it; all others are rebuilt from their children.
        val trace = pointerIndex.nodeAt(pointer)
        // A traced node ends the descent, so its children are never visited and any trace recorded
        // beneath it is not consulted.
        if (trace != null) {
            return when (trace) {
                is TemplateNodeTrace.InterpolatedTemplateNodeTrace -> localRefResolver.rewriteTemplate(node, pointer, trace)
                is TemplateNodeTrace.WholeExpressionTemplateNodeTrace -> externalRefResolver.resolveReference(node, pointer, trace)
            }
        }

        // Nodes that are neither objects nor arrays are returned as they are, with no issues and
        // no changes.
        return when (nodeAccessor.kindOf(node)) {
            NodeKind.OBJECT -> resolveObject(node, pointer)
            NodeKind.ARRAY -> resolveArray(node, pointer)
            else -> WriteBackValueResult(node)
        }
    }

    private fun resolveObject(
        node: N,
        pointer: JsonPointer,
    ): WriteBackValueResult<N> {
        // Each property is resolved exactly once into this list, and the value, issues and changes
        // below are all read from it, so the rebuilt object keeps the original property order.
        val results = nodeAccessor.properties(node)
            .map { resolveProperty(pointer, it) }
            .toList()

        val issues = results.flatMap { (_, result) -> result.issues }
        val value = nodeAccessor.fromProperties(results.map { it.first })
        val externalValueChanges = results.flatMap { (_, result) -> result.externalValueChanges }
        return WriteBackValueResult(value, issues, externalValueChanges)
    }

    private fun resolveArray(
        node: N,
        pointer: JsonPointer,
    ): WriteBackValueResult<N> {
        val results = nodeAccessor.elements(node)
            .map { resolveElement(pointer, it) }
            .toList()

        val issues = results.flatMap { it.issues }
        val value = nodeAccessor.fromElements(results.map { it.value })
        val externalValueChanges = results.flatMap { it.externalValueChanges }
        return WriteBackValueResult(value, issues, externalValueChanges)
    }

    private fun resolveProperty(
        pointer: JsonPointer,
        property: JsonLikeProperty<N>,
    ): Pair<JsonLikeProperty<N>, WriteBackValueResult<N>> {
        val value = property.value
        // The child pointer extends the parent with the key, so the key "name" under /info gives
        // /info/name.
        val valueResult = resolve(value, pointer.appendProperty(property.key))
        return JsonLikeProperty(valueResult.value, property.key) to valueResult
    }

    private fun resolveElement(
        pointer: JsonPointer,
        element: JsonLikeElement<N>,
    ): WriteBackValueResult<N> {
        val value = element.value
        // The child pointer extends the parent with the position, so element 2 under /tags gives
        // /tags/2.
        val valueResult = resolve(value, pointer.appendIndex(element.index))
        return valueResult
    }
}
