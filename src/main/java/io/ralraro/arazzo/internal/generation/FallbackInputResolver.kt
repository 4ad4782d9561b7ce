/*
 * Works out fallback inputs for a set of request slots so that equivalent leaf requests share one
 * input instead of each getting its own. resolve sorts the slots by bucket name using the given
 * order and walks each request tree with resolveNode, building a path key from the source key and
 * the bucket name. A map that lives for one resolve call records the first path that resolved each
 * reusable leaf. Later equivalent leaves are wrapped so they read their row from that first path.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.generation.matching.AlternativesRequest
import io.ralraro.arazzo.internal.generation.matching.ArrayRequest
import io.ralraro.arazzo.internal.generation.matching.GivenRequest
import io.ralraro.arazzo.internal.generation.matching.extensions
import io.ralraro.arazzo.internal.generation.matching.NullableRequest
import io.ralraro.arazzo.internal.generation.matching.ObjectRequest
import io.ralraro.arazzo.internal.matching.ParameterRequest
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.PrimitiveRequest
import io.ralraro.arazzo.internal.matching.RequestKey
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters

internal class FallbackInputResolver {
    fun resolve(sourceKey: String, requestsBySlot: Map<RequestKey, RequestBucket>, resolutionOrder: List<String> = emptyList()): List<Pair<PatternSource, RequestBucket>> {
        val resolved = mutableMapOf<ResolutionKey, CanonicalFallbackInput>()
        // sortedWith is stable, so buckets with the same rank, including every unlisted one, keep
        // the map's iteration order. That order decides which path becomes the shared source.
        val resolvedBySlot: Map<RequestKey, PatternSource> = requestsBySlot.entries.sortedWith(ResolutionOrderComparator(resolutionOrder)).associate { (slot, bucket) ->
            val currentKey = ExpressionHelper.joinPath(sourceKey, bucket.name)
            slot to resolveNode(slot.request, currentKey, resolved)
        }

        // Results come back in the input map's order, not the resolution order.
        return requestsBySlot.map { (slot, bucket) -> (resolvedBySlot.getValue(slot) to bucket) }
    }

    private fun resolveNode(node: PatternSource, currentKey: String, resolved: MutableMap<ResolutionKey, CanonicalFallbackInput>): PatternSource {
        // Equivalent leaf requests share the input of the first source that resolved them
        val canReuse = node.isLeaf() && !isForceResolvable(node)
        if (canReuse) {
            val cached = resolved[node.toKey()]
            // A cached entry made at this same path is not wrapped, so resolving a node twice at
            // one path does not point it at itself.
            if (cached != null && cached.source != currentKey) {
                return SharedFallbackInputRequest(cached.request, cached.source)
            }
        }

        // A node with no leaves is returned as it is and never cached.
        if (node.leafCount() == 0) {
            return node
        }

        val resolvedNode = when (node) {
            is ParameterRequest -> node.copy(request = resolveNode(node.request, ExpressionHelper.joinPath(currentKey, withoutOptionality(node.key)), resolved))
            is ObjectRequest -> node.copy(properties = node.properties.mapValues { (name, child) -> resolveNode(child, ExpressionHelper.joinPath(currentKey, name), resolved) })
            is NullableRequest -> node.copy(inner = resolveNode(node.inner, currentKey, resolved))
            is ArrayRequest -> when {
                node.isLeaf() -> node
                else -> node.copy(item = resolveNode(node.item, ExpressionHelper.appendIndex(currentKey, "[0]"), resolved))
            }
            is GivenRequest -> when {
                // A force-resolvable given request is kept as it is, and isForceResolvable also
                // keeps it out of reuse.
                isForceResolvable(node) -> node
                else -> node.resolveWith(currentKey) { given -> resolveNode(given, currentKey, resolved) }
            }
            is AlternativesRequest -> node.mapAlternatives { alternative -> resolveNode(alternative, currentKey, resolved) }
            else -> node
        }

        if (canReuse) {
            // putIfAbsent keeps the first resolution. With an order of ["b", "a"], bucket b
            // becomes the shared source for leaves that also appear under a.
            resolved.putIfAbsent(node.toKey(), CanonicalFallbackInput(currentKey, resolvedNode))
        }

        return resolvedNode
    }

    private fun isForceResolvable(node: PatternSource): Boolean {
        return node is GivenRequest && node.pattern.extensions["x-ralraro-force-resolve-tie-strategy"] == "first-force-resolvable"
    }

    // Takes its row from the source that first resolved an equivalent request
    private data class SharedFallbackInputRequest(val request: PatternSource, val sharedSource: String) : PatternSource by request {
        /**
         * Returns null because the shared request has no pattern of its own.
         */
        override fun toPattern(resolver: Resolver): Pattern? = null

        override fun toRow(key: String): ResponseValue {
            // Ignores its own key and reads the row from the path that resolved the request first.
            return request.toRow(sharedSource)
        }
    }

    private fun PatternSource.toKey(): ResolutionKey {
        if (this is PrimitiveRequest) {
            // Two primitives match when their type names agree without pattern delimiters, their
            // scalar patterns agree once any query-parameter wrapper is removed, and their
            // optional flags agree.
            return ResolutionKey.Primitive(key = withoutPatternDelimiters(key), pattern = unwrapQueryScalar(pattern), isOptional = isOptional)
        }
        return ResolutionKey.Request(this)
    }

    private fun unwrapQueryScalar(scalar: ScalarType): ScalarType {
        return when (scalar) {
            is QueryParameterScalarPattern -> scalar.pattern as? ScalarType ?: scalar
            else -> scalar
        }
    }

    private data class CanonicalFallbackInput(val source: String, val request: PatternSource)

    private sealed interface ResolutionKey {
        data class Primitive(val key: String, val pattern: ScalarType, val isOptional: Boolean) : ResolutionKey
        data class Request(val request: PatternSource) : ResolutionKey
    }

    private class ResolutionOrderComparator(private val order: List<String>) : Comparator<Map.Entry<RequestKey, RequestBucket>> {
        override fun compare(left: Map.Entry<RequestKey, RequestBucket>, right: Map.Entry<RequestKey, RequestBucket>): Int {
            return rank(left.value).compareTo(rank(right.value))
        }

        private fun rank(bucket: RequestBucket): Int {
            // Names missing from the order rank as Int.MAX_VALUE, after every listed name. For a
            // name listed twice, indexOf takes its first position.
            return order.indexOf(bucket.name).takeIf { output -> output >= 0 } ?: Int.MAX_VALUE
        }
    }

    companion object {
        fun resolve(sourceKey: String, requestsBySlot: Map<RequestKey, RequestBucket>, resolutionOrder: List<String> = emptyList()): List<Pair<PatternSource, RequestBucket>> {
            // Builds a new resolver for each call, so the reuse map never carries over between
            // calls.
            return FallbackInputResolver().resolve(sourceKey, requestsBySlot, resolutionOrder)
        }
    }
}
